/*
 * Checks start with a refused key, then with a good one. The refused start clears stored state and
 * counts no session. The good start loads products, keeps the configuration's tracked events, sets
 * no drift and opens the first session.
 */
package io.fenteno

import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun `an unknown key is refused and clears storage, the right key configures and starts a session`() {
        // The hook runs after the SDK has its context, so the stored value is present for the
        // refusal to clear.
        val refused = TestSdk.start("unknown-key") { PLYManager.storage.lastCallSubscription = "2026-01-01" }
        assertEquals(403, (refused as PLYError.Network).code)
        // A refused key clears what was stored.
        assertNull(PLYManager.storage.lastCallSubscription)
        assertEquals(0, PLYSessionManager.numberOfAppSessions)

        assertNull(TestSdk.start())
        assertEquals(listOf("premium"), Fenteno.products.map { it.vendorId })
        // Stored as a set, so order and duplicates in the configuration do not matter.
        assertEquals(PLYManager.configuration.trackedEvents.toSet(), PLYManager.storage.trackedEvents)
        assertEquals(0L, PLYManager.storage.timeDrift)
        assertEquals(1, PLYSessionManager.numberOfAppSessions)
        TestSdk.waitFor { "APP_STARTED" in TestSdk.eventNames() }
        assertTrue(PLYManager.isConfigured())
    }
}
