package io.fenteno.views.flows

import android.content.Context
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYFlow
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition

/**
 * What a flow step asks of the container that hosts it.
 */
internal interface PLYFlowListener {
    fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?)
    fun onCloseRequested(all: Boolean)
    suspend fun onPresentationRequest(context: Context, request: PLYPresentationRequest?): PLYPresentationView?
    fun onPresentationReady(presentation: PLYPresentationBase.Loaded)
    fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentationBase.Loaded)
}

/**
 * A container that shows steps pushed over its own.
 */
internal interface PLYPushableContainer {
    val isDismissible: Boolean
    fun getPushedStepCount(): Int
    fun pushStep(presentation: PLYPresentationBase.Loaded)
    fun popPushedStep(): Boolean
}

/**
 * The flow on screen and the callbacks of the presentation that opened it.
 */
internal object PLYFlowManager {
    @Volatile
    var runningFlow: PLYFlow? = null
    var closeCallback: ((PLYPresentationOutcome) -> Unit)? = null
    var presentedCallback: ((PLYPresentationBase.Loaded?, PLYError?) -> Unit)? = null

    /**
     * A CLIENT step is the app's own screen: its UI handler is asked for it.
     */
    fun requestCustomScreen(containerViewId: Int, presentation: PLYPresentationBase.Loaded, listener: PLYFlowListener?) {
        listener?.onCustomScreenLoaded(containerViewId, Fenteno.uiHandler?.onCustomScreen(presentation), presentation)
    }
}
