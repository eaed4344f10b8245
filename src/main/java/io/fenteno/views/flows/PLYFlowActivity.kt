/*
 * Runs a flow as a stack of dialog fragments inside one activity. onCreate records the running
 * flow on PLYFlowManager and adds the first step only on a fresh start. Each next step is fetched
 * in lifecycleScope from the top step's screen and flow, then pushed over that step. Back pops a
 * pushed step first. Closing raises a close event for the top step, clears the running flow and
 * closeCallback, finishes the activity, then calls the callback with the presentation that opened
 * the flow. Steps are copies with the app callbacks removed, so those callbacks are reached here
 * through PLYFlowManager.
 */
package io.fenteno.views.flows

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.fragments.PLYFlowDialogFragment
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.withFallback
import kotlinx.coroutines.launch

/**
 * Hosts a flow: each step is a PLYFlowDialogFragment, the next pushed over the last. The app's
 * callbacks are called from here, through PLYFlowManager, not from the steps.
 */
internal class PLYFlowActivity : FragmentActivity(), PLYFlowListener {
    @Suppress("DEPRECATION")
    private val presentation: PLYPresentationBase.Loaded by lazy { intent.getParcelableExtra(PRESENTATION)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the steps itself, so adding the first step
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            PLYFlowManager.runningFlow = presentation.flow
            @Suppress("DEPRECATION")
            val transition = intent.getParcelableExtra<PLYTransition>(TRANSITION)
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, PLYFlowDialogFragment.newInstance(presentation.asStep(), transition))
                .commit()
        }
        // The callback belongs to this activity instance, so it is registered on every create,
        // recreation included.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back pops a step pushed over the top one. The whole flow closes only when
                // nothing was popped, either because popPushedStep returned false or because the
                // top fragment is not a PLYPushableContainer.
                if (topStep()?.popPushedStep() != true) onCloseRequested(true)
            }
        })
    }

    private fun topStep() = supportFragmentManager.fragments.lastOrNull() as? PLYPushableContainer

    /**
     * A step keeps none of the app's callbacks; the error its view can't be built for goes to
     * PLYFlowManager.presentedCallback.
     */
    private fun PLYPresentationBase.Loaded.asStep() =
        copy(onPresented = null, onDismissed = { outcome -> outcome.error?.let { PLYFlowManager.presentedCallback?.invoke(null, it) } })

    @Suppress("DEPRECATION")
    private fun Fragment.step() = arguments?.getParcelable<PLYPresentationBase.Loaded>(PRESENTATION)

    /**
     * The next step is fetched by the action from the step on top, then pushed over it.
     */
    override fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        // With no fragment, or no step in its arguments, there is nothing to continue from and the
        // request is dropped.
        val top = supportFragmentManager.fragments.lastOrNull() ?: return
        val current = top.step() ?: return
        lifecycleScope.launch {
            try {
                // The request names the current screen and flow together with the action id and
                // its conditional flag.
                val next = Fenteno.fetchAsyncPresentationInternal(
                    PLYPresentationRequest(
                        presentationId = current.screenId,
                        flow = current.flow,
                        flowActionId = actionId,
                        isConditionalFlowAction = isConditional,
                    ),
                    PLYPresentationDisplayMode.DEFAULT
                )
                (top as PLYPushableContainer).pushStep(next.asStep().copy(displayMode = transition?.withFallback(next.displayMode) ?: next.displayMode))
            } catch (e: Exception) {
                // A failed fetch is only logged: the top step stays on screen and the flow stays
                // open.
                PLYLogger.e("Next step for $actionId could not be fetched", e)
            }
        }
    }

    /**
     * The close control, back and a tap outside a dismissible step all close here: the step on top
     * raises PRESENTATION_CLOSED once.
     */
    override fun onCloseRequested(all: Boolean) {
        // Only the top step raises the event, before finish, so a flow several steps deep gives
        // one PRESENTATION_CLOSED.
        supportFragmentManager.fragments.lastOrNull()?.step()?.let { PLYEventManager.newEvent(PLYEvent.PresentationClosed(it)) }
        PLYFlowManager.runningFlow = null
        val callback = PLYFlowManager.closeCallback
        // Cleared before it is invoked, so a second close in the same run doesn't call the app's
        // callback again.
        PLYFlowManager.closeCallback = null
        finish()
        // Called after finish, with the presentation that started the flow, not the step that was
        // on top.
        callback?.invoke(PLYPresentationOutcome(presentation))
    }

    /**
     * A null request gives null. A failed fetch or build is logged and also gives null. The view
     * is built from a step copy, so its dismiss errors go to presentedCallback.
     */
    override suspend fun onPresentationRequest(context: Context, request: PLYPresentationRequest?): PLYPresentationView? = try {
        request?.let {
            Fenteno.fetchAsyncPresentationInternal(it, PLYPresentationDisplayMode.DEFAULT).asStep()
                .buildView(context, PLYPresentationDisplayMode.DEFAULT, it)
        }
    } catch (e: Exception) {
        PLYLogger.e("Presentation could not be fetched", e)
        null
    }

    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        // Reports the step as presented with no error; this covers both the built view and a
        // custom screen.
        PLYFlowManager.presentedCallback?.invoke(presentation, null)
    }

    override fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentationBase.Loaded) {
        // Without a custom screen nothing is added and presentedCallback is not called.
        customScreen ?: return
        // Matched by identity against each fragment's step argument; last throws
        // NoSuchElementException if no fragment holds this exact object.
        val step = supportFragmentManager.fragments.last { it.step() === presentation }
        step.requireView().findViewById<ViewGroup>(containerViewId).addView(customScreen.view)
        onPresentationReady(presentation)
    }

    companion object {
        private const val PRESENTATION = "presentation"
        private const val TRANSITION = "transition"

        /**
         * Puts both extras that onCreate reads; the transition may be null.
         */
        fun newIntent(context: Context, presentation: PLYPresentationBase.Loaded, transition: PLYTransition?): Intent =
            Intent(context, PLYFlowActivity::class.java)
                .putExtra(PRESENTATION, presentation)
                .putExtra(TRANSITION, transition)
    }
}
