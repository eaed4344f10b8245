/*
 * Robolectric test of a deep link arriving on a resumed activity. The link is queued while
 * deeplinks are not allowed. Once Fenteno.allowDeeplink is set, it is fetched, shown in a flow
 * activity started from that host, removed from the queue and reported as DEEP_LINK_OPENED.
 */
package io.fenteno

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.presentation.PLYPresentationBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeeplinkTest {
    @Test
    fun `a link on a resumed activity waits until deeplinks are allowed, then is fetched and displayed`() {
        assertNull(TestSdk.start())
        // Takes the activity started during SDK start, so the later check sees only what the link
        // starts.
        TestSdk.nextStarted()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("myapp://ply/presentations/paywall_main"))
        val host = Robolectric.buildActivity(Activity::class.java, link).setup().get()
        assertEquals(1, PLYDeeplinkManager.waitingList.size)
        assertNull(shadowOf(host).nextStartedActivity)

        Fenteno.allowDeeplink = true
        // Setting allowDeeplink alone is expected to dispatch the queued link from the host
        // activity.
        val intent = TestSdk.nextStarted(host)
        @Suppress("DEPRECATION")
        assertEquals("paywall_main", intent.getParcelableExtra<PLYPresentationBase.Loaded>("presentation")!!.screenId)
        assertTrue(PLYDeeplinkManager.waitingList.isEmpty())
        TestSdk.waitFor { "DEEP_LINK_OPENED" in TestSdk.eventNames() }
    }
}
