/*
 * Puts a loaded presentation on screen, either as an embeddable view or by launching the flow
 * activity, and reports its progress as states on the presentation. buildView merges an optional
 * override request, the presentation's stored request and the presentation's own fields into one
 * request. It registers that request with the presentation manager and returns a view, or null
 * with an Error state for types that cannot be embedded. displayFlow instead installs close and
 * presented callbacks on the shared PLYFlowManager, then starts the flow activity with a request
 * forced to FETCH_DISPLAY. Both paths emit Displayed, Error or Dismissed as loading and dismissal
 * happen.
 */
package io.fenteno.managers.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.withFallback

internal object PLYPresentationDisplayController {

    fun buildView(
        presentation: PLYPresentationBase.Loaded,
        context: Context,
        displayMode: PLYPresentationDisplayMode,
        requestOverride: PLYPresentationRequest? = null,
        callback: ((PLYPresentationOutcome) -> Unit)? = null,
    ): PLYPresentationView? {
        // onLoaded prefers the override's handler over the stored request's, and the wrapper below
        // calls it before emitting state.
        val onLoaded = requestOverride?.onLoaded ?: presentation.request?.onLoaded
        val onPresented = presentation.onPresented

        // Wire state tracking
        val onLoadedCallback = { isLoaded: Boolean ->
            onLoaded?.invoke(isLoaded)
            if (isLoaded) {
                // Success emits Displayed and passes the presentation with a null error to
                // onPresented. Failure builds a generic Unknown error, since the loaded flag
                // carries no cause.
                presentation.emitState(PLYPresentationState.Displayed)
                onPresented?.invoke(presentation, null)
            } else {
                val error = PLYError.Unknown(
                    IllegalStateException("Failed to load presentation")
                )
                presentation.emitState(PLYPresentationState.Error(error))
                onPresented?.invoke(null, error)
            }
        }

        // Every dismissal outcome is copied with this presentation attached, even if the view
        // reported none. An explicit callback wins over the default handler; if both are null,
        // nothing is invoked.
        val stateTrackingCallback: ((PLYPresentationOutcome) -> Unit) = { outcome ->
            val enriched = outcome.copy(presentation = presentation)
            presentation.emitState(PLYPresentationState.Dismissed(enriched))
            (callback ?: PLYPresentationViewController.getDefaultCallbackDismissHandler())?.invoke(enriched)
        }

        // Most fields take the first non-null of override, stored request, then the presentation's
        // value, so an override placement "a" beats a stored "b". User colour integers become
        // eight hex digits after "#", e.g. 0xFF112233 gives "#FF112233". Button flags always come
        // from the presentation, and onLoaded is always the wrapper above.
        val request = PLYPresentationRequest(
            placementId = requestOverride?.placementId ?: presentation.request?.placementId ?: presentation.placementId,
            presentationId = requestOverride?.presentationId ?: presentation.request?.presentationId ?: presentation.screenId,
            productId = requestOverride?.productId ?: presentation.request?.productId,
            planId = requestOverride?.planId ?: presentation.request?.planId,
            contentId = requestOverride?.contentId ?: presentation.request?.contentId ?: presentation.contentId,
            displayCloseButton = presentation.displayCloseButton,
            displayBackButton = presentation.displayBackButton,
            onLoaded = onLoadedCallback,
            onCloseRequested = requestOverride?.onCloseRequested
                ?: presentation.onCloseRequested
                ?: presentation.request?.onCloseRequested,
            backgroundColor = requestOverride?.backgroundColor
                ?: presentation.userBackgroundColor?.let { "#%08X".format(it) }
                ?: presentation.request?.backgroundColor
                ?: presentation.backgroundColor,
            progressColor = requestOverride?.progressColor
                ?: presentation.userProgressColor?.let { "#%08X".format(it) }
                ?: presentation.request?.progressColor,
            flowId = requestOverride?.flowId ?: presentation.request?.flowId ?: presentation.flow?.vendorId,
            displayMethod = requestOverride?.displayMethod ?: presentation.request?.displayMethod ?: PresentationDisplayMethod.FETCH_CONTROLLER,
            previousPresentation = requestOverride?.previousPresentation ?: presentation.request?.previousPresentation,
            queryOptions = requestOverride?.queryOptions ?: presentation.request?.queryOptions ?: emptyMap(),
            isConditionalFlowAction = requestOverride?.isConditionalFlowAction ?: presentation.request?.isConditionalFlowAction ?: false,
            flowActionId = requestOverride?.flowActionId ?: presentation.request?.flowActionId,
            flow = requestOverride?.flow ?: presentation.request?.flow ?: presentation.flow,
        )

        // Only NORMAL and FALLBACK produce a view. All other types fall through to the error
        // branch.
        return when (presentation.type) {
            PLYPresentationType.NORMAL,
            PLYPresentationType.FALLBACK -> {
                // The merged placement and presentation ids are replaced with the presentation's
                // own, and its requestId is added, so the view targets the screen that was loaded.
                // cachedPresentationId is set on the copy after construction.
                val viewRequest = request.copy(
                    placementId = presentation.placementId,
                    presentationId = presentation.screenId,
                    requestId = presentation.requestId,
                ).apply {
                    cachedPresentationId = presentation.screenId
                }
                // The content id is pushed to the store manager before the presentation is
                // configured.
                PLYStoreManager.setContentId(viewRequest.contentId)
                // Configuring before the view exists registers stateTrackingCallback for the
                // coming dismissal. isFallback is passed as false even for the FALLBACK type.
                PLYPresentationManager.configureNewPresentation(
                    request = viewRequest,
                    isFallback = false,
                    callback = stateTrackingCallback
                )
                // The view receives the request and the display mode's name through the bundle,
                // not the enum itself.
                PLYPresentationView(
                    context,
                    bundleOf(
                        "request" to viewRequest,
                        "displayMode" to displayMode.name
                    )
                )
            }
            else -> {
                // Non-embeddable types log a warning, emit Error and return null. Only an explicit
                // callback hears about it, with an outcome whose error is set; the default handler
                // is not used here.
                PLYLogger.w("buildView: presentation type ${presentation.type} cannot be embedded as a view; no view will be created")
                val error = PLYError.Unknown(
                    IllegalStateException("Presentation of type ${presentation.type} cannot be embedded as a view")
                )
                presentation.emitState(PLYPresentationState.Error(error))
                callback?.invoke(PLYPresentationOutcome(presentation, null, null, error = error))
                null
            }
        }
    }

    /**
     * Returns false only when no context can be found. True means the activity start was
     * requested, not that anything has loaded.
     */
    fun displayFlow(
        presentation: PLYPresentationBase.Loaded,
        context: Context?,
        resolvedRequest: PLYPresentationRequest,
        transition: PLYTransition? = null,
    ): Boolean {
        // Fall back to the presentation's own display mode
        val resolvedTransition = transition?.withFallback(presentation.displayMode) ?: presentation.displayMode

        // Without a passed context, the manager's context is used; if that is null too, nothing is
        // launched.
        val ctx = context ?: PLYManager.getSafeContext()
        if (ctx == null) {
            PLYLogger.e("Cannot display presentation: no context available")
            return false
        }

        // Capture the existing callback to wrap with state tracking if needed
        val existingCallback = PLYFlowManager.closeCallback

        // If an existing callback is already set and this new presentation has no onDismissed,
        // preserve the existing callback but wrap it to also emit state tracking.
        // This prevents different presentations from overwriting each other's callbacks.
        if (existingCallback != null && presentation.onDismissed == null) {
            // The old callback is kept but wrapped. The new presentation still gets a Dismissed
            // state, while the old callback receives the outcome unchanged, without this
            // presentation attached.
            PLYLogger.d("displayFlow: keeping existing closeCallback — new presentation has no onDismissed")
            // Wrap existing callback with state tracking to avoid mixing up callbacks
            PLYFlowManager.closeCallback = { outcome ->
                presentation.emitState(PLYPresentationState.Dismissed(outcome.copy(presentation = presentation)))
                existingCallback(outcome)
            }
        } else {
            // Otherwise the shared callback is replaced, and a warning is logged if one was
            // already set.
            if (existingCallback != null) {
                PLYLogger.w("A presentation is already being displayed. The new presentation's callback will override the previous one's.")
            }
            // The new callback attaches this presentation and prefers its onDismissed, falling
            // back to the default handler.
            PLYFlowManager.closeCallback = { outcome ->
                val enriched = outcome.copy(presentation = presentation)
                presentation.emitState(PLYPresentationState.Dismissed(enriched))
                (presentation.onDismissed ?: PLYPresentationViewController.getDefaultCallbackDismissHandler())?.invoke(enriched)
            }
        }
        // The presented callback is always replaced. When both the presentation and the error are
        // null, no state is emitted, but onPresented is still called.
        PLYFlowManager.presentedCallback = { p, error ->
            if (error == null && p != null) {
                presentation.emitState(PLYPresentationState.Displayed)
            } else if (error != null) {
                presentation.emitState(PLYPresentationState.Error(error))
            }
            presentation.onPresented?.invoke(p, error)
        }

        // The merged request forces FETCH_DISPLAY and uses the transition's type value as the
        // display mode override when present. Builder colours and callbacks win over the
        // request's, and button flags come from the presentation.
        val mergedRequest = resolvedRequest.copy(
            displayMethod = PresentationDisplayMethod.FETCH_DISPLAY,
            // The transition type takes precedence over the request's display mode override.
            displayModeOverride = resolvedTransition?.type?.value ?: resolvedRequest.displayModeOverride,
            // Use custom callbacks from builder if set, fallback to request callbacks
            onCloseRequested = presentation.onCloseRequested ?: resolvedRequest.onCloseRequested,
            backgroundColor = presentation.userBackgroundColor?.let { "#%08X".format(it) } ?: resolvedRequest.backgroundColor,
            progressColor = presentation.userProgressColor?.let { "#%08X".format(it) } ?: resolvedRequest.progressColor,
            displayCloseButton = presentation.displayCloseButton,
            displayBackButton = presentation.displayBackButton,
        )

        // The activity gets a copy of the presentation carrying mergedRequest, so the caller's
        // presentation object is not modified.
        val intent = PLYFlowActivity.newIntent(ctx, presentation.copy(request = mergedRequest), resolvedTransition)
        if (ctx !is Activity) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. The
            // assignment replaces any flags newIntent may have set.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        ctx.startActivity(intent)
        return true
    }
}
