/*
 * Follows one paywall from fetch to close, and one deactivated presentation to its error.
 * Callbacks are attached with copy before display, and the flow activity is built from the intent
 * the host started. The first half clicks the paywall's button and checks the close is reported
 * once. The second checks that the error state matches what onPresented received.
 */
package io.fenteno

import android.widget.Button
import io.fenteno.TestSdk.find
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresentationTest {
    @Test
    fun `a displayed presentation runs in the flow activity, emits its states and calls its callbacks`() {
        assertNull(TestSdk.start())
        TestSdk.nextStarted()
        var presented: String? = null
        var dismissed: PLYPresentationOutcome? = null
        val loaded = runBlocking { Fenteno.fetchPresentation(PLYPresentationRequest(presentationId = "paywall_main")) }
            .copy(onPresented = { p, _ -> presented = p?.screenId }, onDismissed = { dismissed = it })
        val host = TestSdk.activity.get()
        // display returns true here, and the host then holds the intent for the flow activity.
        assertTrue(loaded.display(host))

        val flow = Robolectric.buildActivity(PLYFlowActivity::class.java, TestSdk.nextStarted(host)).setup().get()
        TestSdk.waitFor { loaded.state == PLYPresentationState.Displayed }
        assertEquals("paywall_main", presented)

        // The search walks the view tree depth first and takes the first match.
        val view = flow.window.decorView.find(PLYPresentationView::class.java)!!
        // The first Button found is the one that closes this paywall.
        view.find(Button::class.java)!!.performClick()
        assertTrue(flow.isFinishing)
        assertEquals("paywall_main", dismissed!!.presentation!!.screenId)
        assertTrue(loaded.state is PLYPresentationState.Dismissed)
        TestSdk.waitFor { "PRESENTATION_CLOSED" in TestSdk.eventNames() }
        // Exactly one PRESENTATION_CLOSED is raised for one close.
        assertEquals(1, TestSdk.eventNames().count { it == "PRESENTATION_CLOSED" })

        var error: PLYError? = null
        val deactivated = runBlocking { Fenteno.fetchPresentation(PLYPresentationRequest(presentationId = "paywall_deactivated")) }
            .copy(onPresented = { _, e -> error = e })
        deactivated.display(host)
        Robolectric.buildActivity(PLYFlowActivity::class.java, TestSdk.nextStarted(host)).setup()
        // A deactivated presentation reaches the Error state once the flow activity tries to show
        // it.
        TestSdk.waitFor { deactivated.state is PLYPresentationState.Error }
        // The error passed as onPresented's second argument is the same one the state holds.
        assertEquals((deactivated.state as PLYPresentationState.Error).error, error)
    }
}
