/*
 * Shows one flow step as a dialog over a dimmed background, built either from an already loaded
 * presentation or from a request, with an optional transition in the arguments that controls
 * dismissibility and size. onViewCreated launches a coroutine on the view lifecycle that either
 * asks PLYFlowManager for a custom screen, builds the view from the loaded presentation, or asks
 * the nearest flow listener to build it from the request, then inserts the result into the dialog
 * container. Sizing, outline clipping and the background fade run synchronously, so the container
 * is sized before any content arrives. Step pushing, dismissal, scrim detection and listener
 * lookup all go through one lazily created PushableContainerDelegate, and each PLYFlowListener
 * callback is forwarded to the listener it finds.
 */
package io.fenteno.views.flows.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.animation.ArgbEvaluator
import androidx.core.animation.ValueAnimator
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.PLYPushableContainer
import io.fenteno.views.flows.PushableContainerDelegate
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.effectiveWidth
import io.fenteno.views.presentation.models.resolveHeightPx
import kotlinx.coroutines.launch

/**
 * Fragment that shows a flow step as a dialog over an animated dimmed background,
 * delegating step pushing and dismissal to [PushableContainerDelegate].
 */
internal class PLYFlowDialogFragment : Fragment(),
    PLYPushableContainer,
    PLYFlowListener {

    /**
     * Created on first use and shared by push/pop, dismissal, scrim checks and every listener
     * lookup in this fragment.
     */
    private val pushDelegate: PushableContainerDelegate by lazy {
        PushableContainerDelegate(this)
    }

    /**
     * Present only when the fragment came from the presentation-based newInstance; null otherwise,
     * which sends onViewCreated down the request branch.
     */
    private val presentation: PLYPresentationBase.Loaded? by lazy {
        @Suppress("DEPRECATION")
        arguments?.getParcelable("presentation")
    }

    private val request: PLYPresentationRequest? by lazy {
        @Suppress("DEPRECATION")
        arguments?.getParcelable("request")
    }

    /**
     * Kept so onStop can purge its view model state; stays null for CLIENT presentations or when
     * the listener returns no view.
     */
    private var presentationView: PLYPresentationView? = null

    private val transition: PLYTransition? by lazy {
        @Suppress("DEPRECATION")
        arguments?.getParcelable("transition")
    }

    /**
     * Defaults to true when no transition was passed, so tapping the background dismisses unless
     * the transition turns it off.
     */
    override val isDismissible: Boolean by lazy { transition?.dismissible ?: true }

    /**
     * Held so onDestroyView can cancel an animation that is still running or waiting out its start
     * delay, which would otherwise keep recolouring a destroyed view.
     */
    private var colorAnimation: ValueAnimator? = null

    // ── PLYPushableContainer ─────────────────────────────────────────────────

    override fun getPushedStepCount() = pushDelegate.pushedStepCount

    override fun pushStep(presentation: PLYPresentationBase.Loaded) {
        pushDelegate.pushStep(presentation)
    }

    override fun popPushedStep(): Boolean = pushDelegate.popPushedStep()

    // ── Fragment Lifecycle ───────────────────────────────────────────────────

    override fun onStop() {
        super.onStop()
        // Purges only when the fragment is being removed, so a plain stop leaves the state intact
        // for when it starts again.
        if (isRemoving) {
            presentationView?.purgeViewModelState()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        colorAnimation?.cancel()
        colorAnimation = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.ply_flow_dialog_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Looked up once and captured by the coroutine; if null, a request-based fragment gets no
        // view and the dialog stays empty.
        val listener = pushDelegate.findFlowListener()
        val dialog = view.findViewById<FrameLayout>(R.id.ply_dialog_container)
        val dialogBackground = view.findViewById<LinearLayout>(R.id.ply_dialog_background)

        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = presentation
            presentationView = if (loaded != null) {
                when (loaded.type) {
                    // The custom screen is requested into the dialog container by its id, and null
                    // is returned, so nothing is added below.
                    PLYPresentationType.CLIENT -> {
                        PLYFlowManager.requestCustomScreen(dialog.id, loaded, listener)
                        null
                    }
                    else -> {
                        loaded.buildView(
                            requireContext(),
                            PLYPresentationDisplayMode.DEFAULT,
                            loaded.request
                        )
                    }
                }
            } else {
                listener?.onPresentationRequest(requireContext(), request)
            }
            // Index 0 puts the content beneath any children the layout already places in the
            // container.
            presentationView?.let { dialog.addView(it, 0) }
        }

        if (isDismissible) {
            dialogBackground.setOnClickListener { dismissContainer() }
        }

        // Resolve height and horizontal dimensions on the dialog container.
        val metrics = resources.displayMetrics
        // Called on a nullable transition, so the extension handles a missing transition itself;
        // it receives the full screen height and DEFAULT_HEIGHT_RATIO.
        val heightPx = transition.resolveHeightPx(metrics.heightPixels, DEFAULT_HEIGHT_RATIO)
        dialog.layoutParams.height = heightPx

        // Width inside the background's horizontal padding, e.g. a 1080px screen with 24px on each
        // side gives 1032px.
        val availableWidth = metrics.widthPixels -
            dialogBackground.paddingStart - dialogBackground.paddingEnd
        // With no effective width, the container keeps the width from the inflated layout.
        transition.effectiveWidth()?.let { dim ->
            dialog.layoutParams.width = dim.toPixels(metrics.widthPixels, availableWidth)
        }

        // Clip the dialog content to the outline of its background.
        dialog.outlineProvider = ViewOutlineProvider.BACKGROUND
        // Clipping makes the content follow the background's shape, such as rounded corners,
        // instead of drawing over them.
        dialog.clipToOutline = true

        // The layout params were changed in place, so a new layout pass is needed for the sizes to
        // apply.
        dialog.requestLayout()

        animateBackground(dialogBackground)
    }

    // ── Animation ────────────────────────────────────────────────────────────

    private fun animateBackground(background: LinearLayout) {
        // Skip background animation if a parent container already has a scrim.
        if (pushDelegate.hasExistingScrim()) return
        // Target scrim colour: black at partial opacity, faded in from fully transparent.
        val activeColor = Color.parseColor("#B3000000")
        // The ArgbEvaluator interpolates each channel separately, so intermediate values stay
        // valid colours instead of blending packed integers.
        colorAnimation = ValueAnimator.ofObject(ArgbEvaluator.getInstance(), Color.TRANSPARENT, activeColor).apply {
            duration = 400L
            addUpdateListener { animator ->
                (animator as? ValueAnimator)?.animatedValue?.let { value ->
                    (value as? Int)?.let { color ->
                        background.setBackgroundColor(color)
                    }
                }
            }
            // The fade waits 200ms and then lasts 400ms, reaching full dimness 600ms after the
            // view is created.
            startDelay = 200L
            start()
        }
    }

    // ── Dismiss ──────────────────────────────────────────────────────────────

    private fun dismissContainer() {
        // The delegate decides how this container is closed.
        pushDelegate.dismissContainer()
    }

    // ── PLYFlowListener forwarding ───────────────────────────────────────────

    override fun onNextStepRequest(
        actionId: String,
        isConditional: Boolean,
        transition: PLYTransition?
    ) {
        // When no flow listener is found, the request is dropped silently.
        pushDelegate.findFlowListener()?.onNextStepRequest(actionId, isConditional, transition)
    }

    override fun onCloseRequested(all: Boolean) {
        pushDelegate.findFlowListener()?.onCloseRequested(all)
    }

    /**
     * Returns null when no flow listener is found, just as the request branch above then adds no
     * view.
     */
    override suspend fun onPresentationRequest(
        context: android.content.Context,
        request: PLYPresentationRequest?,
    ): PLYPresentationView? =
        pushDelegate.findFlowListener()?.onPresentationRequest(context, request)

    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        pushDelegate.findFlowListener()?.onPresentationReady(presentation)
    }

    override fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentationBase.Loaded) {
        pushDelegate.findFlowListener()?.onCustomScreenLoaded(containerViewId, customScreen, presentation)
    }

    companion object {
        /**
         * Fraction of the screen height passed to resolveHeightPx.
         */
        const val DEFAULT_HEIGHT_RATIO = 0.5f

        /**
         * Builds the view from an already loaded presentation.
         */
        fun newInstance(
            presentation: PLYPresentationBase.Loaded,
            transition: PLYTransition? = null
        ): PLYFlowDialogFragment = PLYFlowDialogFragment().apply {
            // Keys must match the lazy readers above; the absent "request" leaves that property
            // null.
            arguments = bundleOf(
                "presentation" to presentation,
                "transition" to transition,
            )
        }

        /**
         * Delegates view creation to [PLYFlowListener.onPresentationRequest].
         */
        fun newInstance(
            request: PLYPresentationRequest,
            transition: PLYTransition? = null
        ): PLYFlowDialogFragment = PLYFlowDialogFragment().apply {
            // With no "presentation" key, onViewCreated builds the view through the flow listener
            // from this request.
            arguments = bundleOf(
                "request" to request,
                "transition" to transition,
            )
        }

    }
}
