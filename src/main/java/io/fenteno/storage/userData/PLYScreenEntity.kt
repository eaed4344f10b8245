/*
 * Tracks how often and when each screen was shown and dismissed, as a serializable immutable
 * value. The companion builds a first record from event facts, and a second function folds each
 * later event into an existing record. That function returns a copy, so callers must store the
 * value it returns. View events raise the display count and add campaigns; close events raise the
 * dismiss count; any other event name leaves the record unchanged.
 */
package io.fenteno.storage.userData

import io.fenteno.internal.util.DateUtils
import kotlinx.serialization.Serializable

/**
 * The default dates call DateUtils.getCurrentDate() each time they are used, so any record built
 * or decoded without those fields takes the current date.
 */
@Serializable
data class PLYScreenEntity(
    val vendorId: String,
    val internalId: String,
    val displayCount: Int = 0,
    val dismissCount: Int = 0,
    val firstDisplayDate: String = DateUtils.getCurrentDate(),
    val lastDisplayDate: String = DateUtils.getCurrentDate(),
    val firstDismissDate: String? = null,
    val lastDismissDate: String? = null,
    val lastSessionNumber: Int = 0,
    val convertedDates: List<String> = emptyList(),
    val campaigns: List<String> = emptyList()
) {
    companion object {
        /**
         * Creates a new PLYScreenEntity from an event.
         */
        internal fun newScreenEntityFromEvent(
            facts: PLYEventFacts,
            currentDate: String,
            appSessions: Int
        ): PLYScreenEntity {
            // A missing presentation id becomes an empty string, and campaigns starts with either
            // zero or one id.
            return PLYScreenEntity(
                vendorId = facts.displayedPresentation ?: "",
                internalId = facts.internalPresentationId ?: "",
                displayCount = 1,
                dismissCount = 0,
                firstDisplayDate = currentDate,
                lastDisplayDate = currentDate,
                lastSessionNumber = appSessions,
                convertedDates = emptyList(),
                campaigns = facts.internalCampaignId?.let { listOf(it) } ?: emptyList()
            )
        }

        /**
         * Updates an existing PLYScreenEntity based on the current event.
         */
        internal fun updatedScreenEntityFromEvent(
            screen: PLYScreenEntity,
            facts: PLYEventFacts,
            currentDate: String,
            appSessions: Int
        ): PLYScreenEntity {
            return when (facts.eventName) {
                "PRESENTATION_VIEWED" -> {
                    // Update the campaigns list
                    val updatedCampaigns = facts.internalCampaignId?.let { campaignId ->
                        if (!screen.campaigns.contains(campaignId)) {
                            // A campaign id is added only if it is absent, so a duplicate-free
                            // list stays that way: ["a"] plus "b" gives ["a","b"], and a second
                            // "b" keeps ["a","b"].
                            screen.campaigns + campaignId
                        } else {
                            screen.campaigns
                        }
                    } ?: screen.campaigns

                    // firstDisplayDate is left as it is, so it keeps the date when the record was
                    // created.
                    screen.copy(
                        displayCount = screen.displayCount + 1,
                        lastDisplayDate = currentDate,
                        lastSessionNumber = appSessions,
                        campaigns = updatedCampaigns
                    )
                }

                "PRESENTATION_CLOSED" -> {
                    // The elvis operator keeps an existing firstDismissDate, so only the first
                    // close sets it; lastSessionNumber does not change on a close.
                    screen.copy(
                        dismissCount = screen.dismissCount + 1,
                        firstDismissDate = screen.firstDismissDate ?: currentDate,
                        lastDismissDate = currentDate
                    )
                }

                else -> {
                    // No changes for other event types
                    screen
                }
            }
        }
    }
}
