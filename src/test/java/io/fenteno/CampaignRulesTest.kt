/*
 * Unit tests of PLYCampaignManager's campaign rules against one fixed now: status by start and end
 * dates, exposure window, impression cap and frequency cap. displayed() writes the stored display
 * record of campaign "c" into PLYUserDataStorage, and the window and cap checks read that record.
 */
package io.fenteno

import io.fenteno.managers.PLYCampaignManager
import io.fenteno.models.ExposureUnit
import io.fenteno.models.FrequencyUnit
import io.fenteno.models.ImpressionUnit
import io.fenteno.models.PLYCampaign
import io.fenteno.models.PLYCampaignCap
import io.fenteno.storage.userData.PLYCampaignEntity
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.internal.util.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampaignRulesTest {
    private val now = DateUtils.toDate("2026-06-15T12:00:00.000Z")!!

    /**
     * Replaces the entry of campaign "c" on each call, so each check sees only the last record
     * written; last defaults to first.
     */
    private fun displayed(first: String, last: String = first, count: Int = 1, session: Int = 0) {
        PLYUserDataStorage.userData.campaigns["c"] =
            PLYCampaignEntity("c", "int_c", count, first, last, lastSessionNumber = session)
    }

    @Test
    fun `a campaign is active between its dates, bounds included, and always without dates`() {
        fun active(start: String?, end: String?) = PLYCampaignManager.isCampaignStatusActive(PLYCampaign("c", start, end), now)
        // Start and end both equal to now still count as active, so both bounds are inclusive.
        assertEquals(true, active("2026-06-15T12:00:00.000Z", "2026-06-15T12:00:00.000Z"))
        // A start date after now makes the campaign inactive whatever its end.
        assertEquals(false, active("2026-06-16", "2026-07-01"))
        assertEquals(true, active(null, "2026-07-01"))
        // An end before now is inactive even without a start.
        assertEquals(false, active(null, "2026-06-01"))
        assertEquals(true, active("2026-06-01", null))
        assertEquals(true, active(null, null))
    }

    @Test
    fun `the exposure window runs from the first display`() {
        val campaign = PLYCampaign("c", exposureWindow = PLYCampaignCap(ExposureUnit.SECONDS, 3600))
        // With no stored display the window has not begun, so the check passes.
        assertEquals(true, PLYCampaignManager.isWithinExposureWindow(campaign, now))
        // A first display exactly 3600 seconds before now is still inside the window.
        displayed("2026-06-15T11:00:00.000Z")
        assertEquals(true, PLYCampaignManager.isWithinExposureWindow(campaign, now))
        // One second earlier, at 3601 seconds, the window has closed.
        displayed("2026-06-15T10:59:59.000Z")
        assertEquals(false, PLYCampaignManager.isWithinExposureWindow(campaign, now))
    }

    @Test
    fun `the impression cap counts every display`() {
        val campaign = PLYCampaign("c", impressionCap = PLYCampaignCap(ImpressionUnit.DISPLAYS, 3))
        // The cap is strict: 2 displays under a cap of 3 pass, while 3 reach the cap and fail.
        assertEquals(true, PLYCampaignManager.isWithinImpressionCap(campaign, 2))
        assertEquals(false, PLYCampaignManager.isWithinImpressionCap(campaign, 3))
        displayed("2026-06-15T11:00:00.000Z", count = 3)
        // Three stored displays make the campaign ineligible even with an early start date that
        // leaves its status active.
        assertEquals(false, PLYCampaignManager.isEligibleForCampaign(campaign.copy(startDate = "2026-01-01"), now))
    }

    @Test
    fun `the frequency cap counts sessions or seconds since the last display`() {
        // Without a context the session count stays 0.
        val bySessions = PLYCampaign("c", frequencyCap = PLYCampaignCap(FrequencyUnit.APP_SESSIONS, 1))
        displayed("2026-06-15T11:00:00.000Z", session = 0)
        // 0 sessions since the last display is below the cap of 1 and fails; a stored -1 gives a
        // difference of 1 and passes.
        assertEquals(false, PLYCampaignManager.isWithinFrequencyCap(bySessions, now))
        displayed("2026-06-15T11:00:00.000Z", session = -1)
        assertEquals(true, PLYCampaignManager.isWithinFrequencyCap(bySessions, now))

        val bySeconds = PLYCampaign("c", frequencyCap = PLYCampaignCap(FrequencyUnit.SECONDS, 60))
        displayed("2026-06-15T11:00:00.000Z", last = "2026-06-15T11:59:00.100Z")
        // Now minus the last display is 59.9 seconds, under 60, so the check fails; at exactly 60
        // seconds it passes.
        assertEquals(false, PLYCampaignManager.isWithinFrequencyCap(bySeconds, now))
        displayed("2026-06-15T11:00:00.000Z", last = "2026-06-15T11:59:00.000Z")
        assertEquals(true, PLYCampaignManager.isWithinFrequencyCap(bySeconds, now))
    }
}
