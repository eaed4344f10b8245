/*
 * Checks that showing and closing a presentation updates the stored user data, and that the data
 * survives a save and reload. The view is built directly and set as the activity's content, so no
 * flow activity is involved. Screen, placement and A/B test records are read after the close. The
 * storage is then closed, configured again, and must load an equal copy.
 */
package io.fenteno

import android.widget.Button
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.storage.userData.PLYEventFacts
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserDataTest {
    @Test
    fun `a viewed then closed presentation updates the user data, which is saved and loaded again`() {
        assertNull(TestSdk.start())
        var dismissed = false
        val loaded = runBlocking { Fenteno.fetchPresentation(PLYPresentationRequest(placementId = "onboarding")) }
            .copy(onDismissed = { dismissed = true })
        // Built straight into the host activity instead of being displayed through a flow.
        val view = loaded.buildView(TestSdk.activity.get(), PLYPresentationDisplayMode.DEFAULT, null)!!
        TestSdk.activity.get().setContentView(view)
        // The screen record appears once the view has been shown.
        TestSdk.waitFor { PLYUserDataStorage.userData.screens["paywall_main"] != null }
        TestSdk.waitFor { loaded.state == PLYPresentationState.Displayed }

        (view.getChildAt(1) as Button).performClick()
        // The click on the view's second child, the close button, raises the screen's dismiss
        // count to 1.
        TestSdk.waitFor { PLYUserDataStorage.userData.screens["paywall_main"]!!.dismissCount == 1 }
        assertTrue(loaded.state is PLYPresentationState.Dismissed)
        assertTrue(dismissed)

        val userData = PLYUserDataStorage.userData
        // The placement counts one display and one dismissal.
        assertEquals(1, userData.placements["onboarding"]!!.displayCount)
        assertEquals(1, userData.placements["onboarding"]!!.dismissCount)
        // The A/B test keeps the variant the user was given.
        assertEquals("variant_a", userData.abTests["ab_price"]!!.variantId)
        // The viewed event's campaign update may still wait for the lock; this update, which
        // changes nothing, queues behind it, so no save is left to race the reload.
        runBlocking { PLYUserDataStorage.onPresentationClosed(PLYEventFacts("PRESENTATION_CLOSED"), "") }

        // Closing and configuring again makes the storage read what was saved.
        PLYUserDataStorage.close()
        runBlocking { PLYUserDataStorage.ensureConfigured() }
        // The reloaded data must equal the snapshot.
        assertEquals(userData, PLYUserDataStorage.userData)
    }
}
