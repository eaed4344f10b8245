/*
 * Tracks, per placement, how often presentations were shown and dismissed, plus the screens,
 * campaigns and audiences seen, as an immutable serializable value. The companion builds a first
 * record from an event's facts and returns updated copies as later events arrive. The caller
 * supplies the current date and must store the returned copy, since nothing is changed in place.
 */
package io.fenteno.storage.userData

import io.fenteno.internal.util.DateUtils
import kotlinx.serialization.Serializable

@Serializable
data class PLYPlacementEntity(
    val vendorId: String,
    val internalId: String,

    val displayCount: Int = 0, // times a presentation was displayed for this placement
    val dismissCount: Int = 0,  // times a presentation was dismissed for this placement
    val lastDisplayDate: String = DateUtils.getCurrentDate(),

    val lastConversionDate: String? = null,

    // targeters
    val audiences: List<String> = emptyList(),

    @Deprecated(message = "Use abTests in userData instead")
    val abTests: List<PLYABTestEntity> = emptyList(),

    val screens: List<String> = emptyList(),
    val campaigns: List<String> = emptyList()
) {
    companion object {
        /**
         * Counts the creating event as one display whatever its name and leaves dismissCount at 0.
         * Missing placement ids become empty strings.
         */
        internal fun newPlacementEntityFromEvent(facts: PLYEventFacts, currentDate: String): PLYPlacementEntity {
            val vendorId = facts.placementId ?: ""
            val internalId = facts.internalPlacementId ?: ""

            // Each list holds at most one id, or none when that fact is null.
            val screens = facts.internalPresentationId?.let { listOf(it) } ?: emptyList()
            val campaigns = facts.internalCampaignId?.let { listOf(it) } ?: emptyList()
            val audiences = facts.internalAudienceId?.let { listOf(it) } ?: emptyList()

            return PLYPlacementEntity(
                vendorId, internalId, displayCount = 1, lastDisplayDate = currentDate,
                audiences = audiences, screens = screens, campaigns = campaigns
            )
        }

        internal fun updatedPlacementEntityFromEvent(placement: PLYPlacementEntity, facts: PLYEventFacts, currentDate: String): PLYPlacementEntity {

            // Event names must match exactly. Any other name returns the same instance unchanged.
            return when (facts.eventName) {
                "PRESENTATION_VIEWED" -> {
                    // Appends the id only when it is absent, so lists stay duplicate-free in
                    // first-seen order. For example, screens [a] with id a stays [a], and with id
                    // b becomes [a, b].
                    val updatedScreens =
                        facts.internalPresentationId?.takeIf { !placement.screens.contains(it) }
                            ?.let { placement.screens + it }
                            ?: placement.screens

                    val updatedCampaigns = facts.internalCampaignId?.takeIf { !placement.campaigns.contains(it) }
                        ?.let { placement.campaigns + it }
                        ?: placement.campaigns

                    val updatedAudiences = facts.internalAudienceId?.takeIf { !placement.audiences.contains(it) }
                        ?.let { placement.audiences + it }
                        ?: placement.audiences

                    placement.copy(
                        displayCount = placement.displayCount + 1, lastDisplayDate = currentDate,
                        audiences = updatedAudiences, screens = updatedScreens, campaigns = updatedCampaigns
                    )
                }
                "PRESENTATION_CLOSED" -> {

                    // A close only bumps dismissCount. The date and the id lists keep their
                    // values.
                    placement.copy(dismissCount = placement.dismissCount + 1)

                }
                else -> placement
            }
        }
    }
}
