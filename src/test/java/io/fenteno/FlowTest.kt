/*
 * Drives a flow through PLYFlowActivity by hand: the fetched flow is displayed from a plain
 * activity, the started intent builds the flow activity, and steps are pushed and popped as
 * fragments. steps() reads the back stack as the screen ids carried in each fragment's
 * "presentation" argument. A view supplied by the UI handler is also shown as a step. The last
 * back press on the first step finishes the activity, clears the running flow and dismisses the
 * presentation.
 */
package io.fenteno

import android.view.View
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYUIHandler
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    @Test
    fun `a flow shows its first step, pushes the next by action, pops it on back and closes`() {
        assertNull(TestSdk.start())
        // Takes the activity start the application already recorded, so the next start read is the
        // one display makes from the host.
        TestSdk.nextStarted()
        val loaded = runBlocking { Fenteno.fetchPresentation(PLYPresentationRequest(flowId = "onboarding")) }
        loaded.display(TestSdk.activity.get())
        // The intent the host started is what builds the flow activity; Robolectric does not
        // launch it on its own.
        val flow = Robolectric.buildActivity(PLYFlowActivity::class.java, TestSdk.nextStarted(TestSdk.activity.get())).setup().get()
        @Suppress("DEPRECATION")
        fun steps() = flow.supportFragmentManager.fragments.map { it.arguments!!.getParcelable<PLYPresentationBase.Loaded>("presentation")!!.screenId }
        assertEquals(listOf("step_one"), steps())
        assertEquals("flow_onboarding", PLYFlowManager.runningFlow!!.id)

        // The "next" action pushes step_two on top of step_one.
        flow.onNextStepRequest("next", false, null)
        TestSdk.waitFor { steps() == listOf("step_one", "step_two") }

        flow.onBackPressedDispatcher.onBackPressed()
        TestSdk.waitFor { steps() == listOf("step_one") }
        // Popping back to the first step leaves the flow open.
        assertFalse(flow.isFinishing)

        val screen = View(flow)
        // The handler passes every presentation through and hands back a fixed view for custom
        // screens, so the test can find where it gets attached.
        Fenteno.uiHandler = object : PLYUIHandler {
            override fun onPresentation(presentation: PLYPresentationBase.Loaded, proceed: () -> Unit) = proceed()
            override fun onCustomScreen(presentation: PLYPresentationBase.Loaded) = object : PLYCustomScreen {
                override val view = screen
            }
        }
        flow.onNextStepRequest("client", false, null)
        TestSdk.waitFor { screen.parent != null }
        // The custom view sits inside the dialog container of the top fragment.
        assertSame(flow.supportFragmentManager.fragments.last().requireView().findViewById<View>(R.id.ply_dialog_container), screen.parent)
        flow.onBackPressedDispatcher.onBackPressed()
        TestSdk.waitFor { steps() == listOf("step_one") }

        // Back on the only remaining step closes the flow.
        flow.onBackPressedDispatcher.onBackPressed()
        assertTrue(flow.isFinishing)
        assertNull(PLYFlowManager.runningFlow)
        assertTrue(loaded.state is PLYPresentationState.Dismissed)
        TestSdk.waitFor { "PRESENTATION_CLOSED" in TestSdk.eventNames() }
    }
}
