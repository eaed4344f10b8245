/*
 * Checks which screen the backend's presentation routes return for each mix of request fields. The
 * fetch helper turns a success into its screen id and a network failure into its status code as
 * text, so each case is one string comparison.
 */
package io.fenteno

import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FetchRoutesTest {
    /**
     * Any failure that is not PLYError.Network fails the test with a cast error rather than a
     * mismatch.
     */
    private fun fetch(request: PLYPresentationRequest, mode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT) =
        runCatching { runBlocking { Fenteno.fetchPresentation(request, mode) } }
            .fold({ it.screenId }, { (it as PLYError.Network).code.toString() })

    @Test
    fun `the route follows the request, and a presentation the backend lacks is an error`() {
        assertNull(TestSdk.start())
        assertEquals("paywall_main", fetch(PLYPresentationRequest(presentationId = "paywall_main", productId = "premium")))
        // A product the presentation does not offer gives 404 rather than a fallback screen.
        assertEquals("404", fetch(PLYPresentationRequest(presentationId = "paywall_main", productId = "unknown")))
        assertEquals("paywall_main", fetch(PLYPresentationRequest(presentationId = "paywall_main", planId = "premium_monthly")))
        assertEquals("404", fetch(PLYPresentationRequest(presentationId = "paywall_main", planId = "unknown")))
        // With no presentation named, the default paywall is served, and a product or plan alone
        // does not change that.
        assertEquals("paywall_default", fetch(PLYPresentationRequest()))
        assertEquals("paywall_default", fetch(PLYPresentationRequest(productId = "premium")))
        assertEquals("paywall_default", fetch(PLYPresentationRequest(planId = "premium_monthly")))
        // A placement with a campaign id resolves to the campaign's screen.
        assertEquals("campaign_paywall", fetch(PLYPresentationRequest(placementId = "onboarding", campaignIds = listOf("campaign_welcome"))))
        // A flow request returns its first step.
        assertEquals("step_one", fetch(PLYPresentationRequest(flowId = "onboarding", placementId = "onboarding")))
        // In preview mode the named presentation wins over the flow.
        assertEquals("paywall_main", fetch(PLYPresentationRequest(presentationId = "paywall_main", flowId = "onboarding"), PLYPresentationDisplayMode.PREVIEW))
        assertEquals("404", fetch(PLYPresentationRequest(presentationId = "unknown")))
    }
}
