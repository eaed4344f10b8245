/*
 * Unit tests of PLYDeeplinkManager: how a link is parsed into a PLYDeepLink, which queued links
 * are eligible and in what order, and that the same link handled twice is queued once. The manager
 * is a shared object, so it is reset before each test and inside each parse.
 */
package io.fenteno

import android.net.Uri
import io.fenteno.ext.PLYDeepLink
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeeplinkRulesTest {
    @Before
    fun reset() = PLYDeeplinkManager.reset()

    /**
     * Holding the dispatch lock keeps an eligible link in the queue while it is read.
     */
    private fun parse(link: String): PLYDeepLink? = runBlocking {
        PLYDeeplinkManager.dispatchMutex.withLock {
            // Reset inside the lock so each parse sees only its own link; singleOrNull gives null
            // when nothing was queued.
            PLYDeeplinkManager.reset()
            PLYDeeplinkManager.handle(Uri.parse(link))
            PLYDeeplinkManager.waitingList.singleOrNull()
        }
    }

    @Test
    fun `links are parsed by their first segment after ply`() {
        assertEquals(
            PLYDeepLink.Presentation("p1", productId = "prod", source = "app://ply/products/prod/p1"),
            parse("app://ply/products/prod/p1")
        )
        // A known segment with no id after it is not queued.
        assertEquals(null, parse("app://ply/products"))
        // Whatever comes before the ply segment is ignored; plans/<id> sets planId.
        assertEquals("plan", (parse("https://x.example/app/ply/plans/plan") as PLYDeepLink.Presentation).planId)
        assertEquals("onboarding", (parse("app://ply/placements/onboarding") as PLYDeepLink.Presentation).placementId)
        // preview=1 on a flow link selects PREVIEW mode.
        val flow = parse("app://ply/flows/f1?preview=1") as PLYDeepLink.Flow
        assertEquals(PLYPresentationDisplayMode.PREVIEW, flow.displayMode)
        // campaignIds are split on commas, while preview=1 is ignored for trigger events, which
        // stay DEFAULT.
        val event = parse("app://ply/trigger_event/APP_STARTED?campaignIds=a,b&preview=1") as PLYDeepLink.Event
        assertEquals(listOf("a", "b"), event.campaignIds)
        assertEquals(PLYPresentationDisplayMode.DEFAULT, event.displayMode)
        assertTrue(parse("app://ply/update_billing") is PLYDeepLink.UpdateBilling)
        // An unknown segment, or a link with no ply segment, is not queued.
        assertEquals(null, parse("app://ply/unknown"))
        assertEquals(null, parse("app://other/presentations/p1"))
    }

    @Test
    fun `events need campaigns allowed, previews always pass, other links need deeplinks allowed`() {
        val event = PLYDeepLink.Event("e", emptyList(), PLYPresentationDisplayMode.DEFAULT, "e")
        val preview = PLYDeepLink.Presentation("p", displayMode = PLYPresentationDisplayMode.PREVIEW, source = "p")
        val link = PLYDeepLink.Presentation("l", source = "l")
        val all = listOf(link, preview, event)
        // The result is ordered events, then previews, then other links, whatever the input order.
        assertEquals(listOf(event, preview, link), PLYDeeplinkManager.eligibleDeeplinks(all, allowDeeplink = true, allowCampaigns = true))
        // With both flags off, only the preview passes.
        assertEquals(listOf(preview), PLYDeeplinkManager.eligibleDeeplinks(all, allowDeeplink = false, allowCampaigns = false))
    }

    @Test
    fun `a link handled a moment ago is not handled again`() {
        val uri = Uri.parse("app://ply/presentations/p1")
        // true means the link was queued; the same uri again returns false and the queue keeps one
        // entry.
        assertTrue(PLYDeeplinkManager.handle(uri))
        assertFalse(PLYDeeplinkManager.handle(uri))
        assertEquals(1, PLYDeeplinkManager.waitingList.size)
    }
}
