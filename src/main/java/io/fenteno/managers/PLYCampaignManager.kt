package io.fenteno.managers

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.start
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.ExposureUnit
import io.fenteno.models.FrequencyUnit
import io.fenteno.models.ImpressionUnit
import io.fenteno.models.PLYCampaign
import io.fenteno.models.PLYTrigger
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import java.util.Date

internal object PLYCampaignManager : PLYCoroutineScope, DefaultLifecycleObserver {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     */
    override val job: CompletableJob = SupervisorJob()

    suspend fun processEvent(event: PLYEvent, triggers: List<PLYTrigger>, campaigns: List<PLYCampaign>) {
        // The predicate ignores the trigger: every trigger passes when the event is AppStarted,
        // and none pass otherwise, so other events never reach a campaign.
        triggers
            .filter {
                // For now process that trigger only for AppStarted
                event is PLYEvent.AppStarted
            }
            .firstOrNull { it.event == event.name }?.let { trigger ->
                if (PLYManager.privacyManager.disallowCampaigns()) {
                    PLYLogger.d("Trigger matched for event: ${event.name} but privacy settings disallows campaigns", IllegalStateException("Privacy settings disallows campaigns"))
                    // This return leaves processEvent itself, not just the let block. Privacy is
                    // checked only after a trigger has matched.
                    return
                }

                PLYLogger.d("Trigger matched for event: ${event.name}")
                processTrigger(trigger, campaigns)
            }
    }

    suspend fun processTrigger(trigger: PLYTrigger, campaigns: List<PLYCampaign>) {
        // A null event ends processing here. The check also lets trigger.event be passed as a
        // non-null String below.
        trigger.event ?: return

        // Every eligible campaign named by the trigger, in the order of the campaigns list, goes to
        // the actions.
        val eligibleCampaigns = campaigns.asSequence()
            .filter { trigger.campaignsId.contains(it.publicId) }
            .filter { isEligibleForCampaign(it) }
            .toList()

        if (eligibleCampaigns.isEmpty()) return

        executeActions(
            trigger.event,
            trigger.actions,
            eligibleCampaigns
        )
    }

    suspend fun executeActions(
        event: String,
        actions: List<Action>,
        campaigns: List<PLYCampaign>
    ) {
        // Actions run one after another in list order. Each receives the ids of all eligible
        // campaigns.
        actions.forEach { action ->
            action.start(event, campaigns.map { it.publicId })
        }
    }

    /**
     * Determines if a campaign is eligible based on date, status, exposure, impression and frequency caps.
     *
     * @param campaign The campaign to check.
     * @param currentDate The date to use as "now" (default: Date()).
     * @return True if the campaign is eligible, false otherwise.
     */
    fun isEligibleForCampaign(
        campaign: PLYCampaign,
        currentDate: Date = Date()
    ): Boolean {
        // 1. Check campaign status (active/inactive/etc.)
        // Get the display count from storage or default to 0 if not present
        val displayCount = PLYUserDataStorage.getCampaignEntity(campaign.publicId)?.displayCount ?: 0
        if (!isCampaignStatusActive(campaign, currentDate)) return false

        // 2. Check exposure window (has first_display_date + exposure window passed?)
        if (!isWithinExposureWindow(campaign, currentDate)) return false

        // 3. Check total number of displays (impression cap)
        if (!isWithinImpressionCap(campaign, displayCount)) return false

        // 4. Check frequency cap (since last display)
        if (!isWithinFrequencyCap(campaign, currentDate)) return false

        // All checks passed: campaign is eligible
        return true
    }

    /**
     * Checks if the campaign is currently active based on start and end date.
     */
    internal fun isCampaignStatusActive(campaign: PLYCampaign, currentDate: Date): Boolean {
        val startDate = campaign.startDate?.let { DateUtils.toDate(it) }
        val endDate = campaign.endDate?.let { DateUtils.toDate(it) }
        // With neither date set, the campaign is always active. The given bounds are inclusive.
        return when {
            // Both dates set: must be between
            startDate != null && endDate != null ->
                startDate <= currentDate && currentDate <= endDate
            startDate == null && endDate != null ->
                currentDate <= endDate
            startDate != null && endDate == null ->
                startDate <= currentDate
            else -> true
        }
    }

    /**
     * Checks if the exposure window between first display and now is valid.
     */
    internal fun isWithinExposureWindow(campaign: PLYCampaign, currentDate: Date): Boolean {
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId)
        // A campaign never displayed has no window to expire, so it stays eligible.
        val firstDisplayDate = campaignEntity?.firstDisplayDate?.let { DateUtils.toDate(it) } ?: return true
        campaign.exposureWindow?.let { exposure ->
            val diff = when (exposure.unit) {
                ExposureUnit.SECONDS -> exposure.value * 1000
            }
            val exposureThreshold = firstDisplayDate.time + diff
            // Both bounds are inclusive. A value of 3600 allows T to T+3,600,000 ms. A current
            // time before the first display fails.
            return firstDisplayDate.time <= currentDate.time && currentDate.time <= exposureThreshold
        }
        return true // If no exposure parameter, allow showing the campaign
    }

    /**
     * Checks if the impression cap (total display count) has not been exceeded.
     */
    internal fun isWithinImpressionCap(campaign: PLYCampaign, displayCount: Int): Boolean {
        campaign.impressionCap?.let { impression ->
            return when (impression.unit) {
                ImpressionUnit.DISPLAYS -> {
                    // With a value of 3, stored counts 0, 1 and 2 pass, so at most three displays
                    // are allowed.
                    displayCount < impression.value
                }
            }
        }
        return true // If no impression parameter, allow showing the campaign
    }

    /**
     * Checks if the frequency cap (since last display) has been respected.
     */
    internal fun isWithinFrequencyCap(campaign: PLYCampaign, currentDate: Date): Boolean {
        // No stored entity means no display has been recorded, so no frequency limit applies.
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true
        campaign.frequencyCap?.let { frequency ->
            return when (frequency.unit) {
                FrequencyUnit.APP_SESSIONS -> {
                    val sessionsSinceLastDisplay =
                        PLYSessionManager.numberOfAppSessions - campaignEntity.lastSessionNumber
                    // With a value of 2 and the last display in session 5, session 6 is blocked
                    // and session 7 passes.
                    frequency.value <= sessionsSinceLastDisplay
                }
                FrequencyUnit.SECONDS -> {
                    val lastDisplayDate = campaignEntity.lastDisplayDate?.let { DateUtils.toDate(it) } ?: return true
                    // Integer division truncates, so with a cap of 60, an elapsed 59.9 s counts as
                    // 59 and is not yet eligible.
                    val diffSeconds = (currentDate.time - lastDisplayDate.time) / 1000
                    frequency.value <= diffSeconds
                }
            }
        }
        return true // If no frequency parameter, allow showing the campaign
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

}
