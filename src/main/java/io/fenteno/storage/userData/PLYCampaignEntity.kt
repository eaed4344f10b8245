/*
 * Records how often, when and in which placements a campaign was displayed, as an immutable
 * serializable value. The companion builds the record from a first display event and, for later
 * events, returns an advanced copy instead of changing the original.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

@Serializable
internal data class PLYCampaignEntity(
    val vendorId: String,
    val internalCampaignId: String,
    val displayCount: Int = 0,
    val firstDisplayDate: String? = null,
    val lastDisplayDate: String? = null,
    val lastSessionNumber: Int = 0,
    val placements: List<String> = emptyList()
) {
    companion object {
        internal fun newCampaignEntityFromEvent(facts: PLYEventFacts, currentDate: String, appSessions: Int): PLYCampaignEntity {
            // Missing ids become empty strings, so the entity never holds null ids. A first display
            // starts the count at 1, with first and last dates equal.
            return PLYCampaignEntity(
                vendorId = facts.campaignId ?: "",
                internalCampaignId = facts.internalCampaignId ?: "",
                displayCount = 1,
                firstDisplayDate = currentDate,
                lastDisplayDate = currentDate,
                lastSessionNumber = appSessions,
                placements = facts.placementId?.let { listOf(it) } ?: emptyList()
            )
        }

        internal fun updatedCampaignEntityFromEvent(
            campaign: PLYCampaignEntity,
            facts: PLYEventFacts,
            currentDate: String,
            appSessions: Int
        ): PLYCampaignEntity {
            // Placements act as an insertion-ordered set: an id already present keeps the list, a
            // new id is appended, and a null id leaves the list as is; e.g. [a] plus b gives [a,
            // b], and b again stays [a, b].
            val updatedPlacements = facts.placementId?.let { placementId ->
                if (campaign.placements.contains(placementId)) {
                    campaign.placements
                } else {
                    campaign.placements + placementId
                }
            } ?: campaign.placements

            // The ids and firstDisplayDate carry over unchanged; e.g. displayCount 3 becomes 4,
            // while lastSessionNumber is replaced by appSessions rather than incremented.
            return campaign.copy(
                displayCount = campaign.displayCount + 1,
                lastDisplayDate = currentDate,
                lastSessionNumber = appSessions,
                placements = updatedPlacements
            )
        }
    }
}
