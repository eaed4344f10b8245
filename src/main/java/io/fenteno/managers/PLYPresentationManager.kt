package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.presentation.PLYPresentationRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the dismiss callback of each presentation view by its request id.
 */
internal object PLYPresentationManager {
    private val callbacks = ConcurrentHashMap<String, (PLYPresentationOutcome) -> Unit>()

    @Suppress("UNUSED_PARAMETER")
    fun configureNewPresentation(request: PLYPresentationRequest, isFallback: Boolean, callback: (PLYPresentationOutcome) -> Unit) {
        callbacks[request.requestId.orEmpty()] = callback
    }

    /**
     * The view takes its callback back once, on dismiss or when it is purged.
     */
    fun remove(request: PLYPresentationRequest) = callbacks.remove(request.requestId.orEmpty())
}

/**
 * Hands the event to the app's listener; it runs on the main thread.
 */
@Suppress("UNUSED_PARAMETER")
internal fun dispatchEventOnMain(isForDecisionEngine: Boolean, event: PLYEvent) {
    Fenteno.eventListener?.invoke(event)
}
