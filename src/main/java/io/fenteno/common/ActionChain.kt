package io.fenteno.common

import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.internal.presentation.models.Action
import io.fenteno.managers.PLYManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest
import kotlinx.coroutines.sync.Mutex

/**
 * Held while an action chain runs, so a second chain started meanwhile is skipped.
 */
private val actionChainLock = Mutex()

/**
 * Fetches the presentation of the first campaign the backend finds among campaignIds for the event,
 * and displays it.
 */
internal suspend fun Action.start(event: String, campaignIds: List<String>) {
    if (!actionChainLock.tryLock()) {
        PLYLogger.d("An action chain is already running, $event skipped")
        return
    }
    try {
        val presentation = Fenteno.fetchAsyncPresentationInternal(
            PLYPresentationRequest(campaignIds = campaignIds, eventId = event),
            PLYPresentationDisplayMode.DEFAULT
        )
        presentation.display(PLYManager.requireContext())
    } catch (e: Exception) {
        PLYLogger.e("Action for $event failed", e)
    } finally {
        resetActionChainLock()
    }
}

fun resetActionChainLock() {
    if (actionChainLock.isLocked) actionChainLock.unlock()
}
