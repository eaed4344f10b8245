/*
 * Checks that revoking consent for analytics and campaigns wipes what was kept and blocks later
 * work. A campaign display is recorded first so that its removal shows. Afterwards a new session
 * is not counted, an event still reaches the listener but is not queued for sending, and a
 * campaign trigger starts no activity.
 */
package io.fenteno

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYCampaignManager
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.storage.userData.PLYEventFacts
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    @Test
    fun `revoked consent clears the kept data and stops event storing and campaigns`() {
        assertNull(TestSdk.start())
        // Takes the start already recorded on the application, so the final check sees only what
        // the campaign run would start.
        TestSdk.nextStarted()
        runBlocking {
            PLYUserDataStorage.onCampaignDisplayed(PLYEventFacts("PRESENTATION_VIEWED", campaignId = "campaign_welcome"), "2026-12-01T00:00:00.000Z")
            Fenteno.revokeDataProcessingConsent(setOf(PLYDataProcessingPurpose.ANALYTICS, PLYDataProcessingPurpose.CAMPAIGNS))
        }
        // The session count goes back to zero along with the rest of the kept data.
        assertEquals(0, PLYSessionManager.numberOfAppSessions)
        assertTrue(PLYUserDataStorage.getCampaignEntity("campaign_welcome") == null)

        PLYSessionManager.startNewSession()
        // With analytics revoked, a new session is not counted.
        assertEquals(0, PLYSessionManager.numberOfAppSessions)
        val job = PLYEventManager.newEvent(PLYEvent.DeepLinkOpened("link", null))
        // newEvent hands back its job, so the test can wait for that event's handling to finish.
        TestSdk.waitFor { job.isCompleted }
        assertTrue("DEEP_LINK_OPENED" in TestSdk.eventNames())
        // The listener still hears the event, but it is not stored for sending.
        assertTrue(PLYEventManager.eventStorage.eventsQueue.none { it.name == "DEEP_LINK_OPENED" })

        val configuration = PLYManager.configuration
        runBlocking { PLYCampaignManager.processEvent(PLYEvent.AppStarted(), configuration.triggers, configuration.campaigns) }
        // With campaigns revoked, the trigger opens nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
