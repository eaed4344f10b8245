// Stand-in renderer: the presentation's content is not drawn here. The view shows the
// presentation's id and a close control; it tells the request it loaded, raises
// PRESENTATION_VIEWED, and on close closes its flow, or raises PRESENTATION_CLOSED and the dismiss.
package io.fenteno.views.presentation

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowListener

class PLYPresentationView(context: Context, args: Bundle) : LinearLayout(context) {
    @Suppress("DEPRECATION")
    private val request: PLYPresentationRequest = args.getParcelable("request")!!
    private val presentation = PresentationRegistry.presentation(request.requestId)
        ?: PLYPresentationBase.Loaded(screenId = request.presentationId, placementId = request.placementId, request = request)
    private var shown = false

    init {
        orientation = VERTICAL
        addView(TextView(context).apply { text = request.presentationId })
        addView(Button(context).apply {
            text = "Close"
            setOnClickListener { close() }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (shown) return
        shown = true
        request.onLoaded?.invoke(true)
        PLYEventManager.newEvent(PLYEvent.PresentationViewed(presentation))
        (context as? PLYFlowListener)?.onPresentationReady(presentation)
    }

    /**
     * In a flow the flow closes; otherwise the presentation is dismissed through its callback.
     */
    private fun close() {
        request.onCloseRequested?.invoke()
        val flow = context as? PLYFlowListener
        if (flow != null) {
            flow.onCloseRequested(true)
        } else {
            PLYEventManager.newEvent(PLYEvent.PresentationClosed(presentation))
            PLYPresentationManager.remove(request)?.invoke(PLYPresentationOutcome(presentation))
        }
    }

    fun purgeViewModelState() {
        PLYPresentationManager.remove(request)
    }
}

object PLYPresentationViewController {
    /**
     * Called on dismiss when the presentation has no dismiss callback of its own.
     */
    var defaultDismissHandler: ((PLYPresentationOutcome) -> Unit)? = null

    fun getDefaultCallbackDismissHandler() = defaultDismissHandler
}
