/*
 * Robolectric test of campaign display on app start. Starting the SDK is expected to launch
 * PLYFlowActivity with the campaign's paywall, and running that activity records one display of
 * the campaign. Replaying AppStarted with the same triggers and campaigns then starts no activity.
 */
package io.fenteno

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.managers.PLYCampaignManager
import io.fenteno.managers.PLYManager
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.PLYFlowActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CampaignTest {
    @Test
    fun `AppStarted displays the eligible campaign once, then its frequency cap skips it`() {
        assertNull(TestSdk.start())
        val intent = TestSdk.nextStarted()
        assertEquals(PLYFlowActivity::class.java.name, intent.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals("campaign_paywall", intent.getParcelableExtra<PLYPresentationBase.Loaded>("presentation")!!.screenId)

        // setup drives the activity to resumed so its step view is attached; waitFor then polls
        // until the display count reaches 1.
        Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup()
        TestSdk.waitFor { PLYUserDataStorage.getCampaignEntity("campaign_welcome")?.displayCount == 1 }

        val configuration = PLYManager.configuration
        // processEvent is a suspend function, so the test blocks on it.
        runBlocking { PLYCampaignManager.processEvent(PLYEvent.AppStarted(), configuration.triggers, configuration.campaigns) }
        // No started activity shows the campaign was skipped on the second AppStarted.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
