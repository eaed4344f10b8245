/*
 * Runs the whole send path once against the in-process backend: starting raises APP_STARTED, the
 * queue is flushed, the backend records both startup events by name, and the local queue then
 * empties.
 */
package io.fenteno

import io.fenteno.managers.PLYEventManager
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    @Test
    fun `tracked events are queued, sent to the backend and removed once acknowledged`() {
        assertNull(TestSdk.start())
        // The listener sees events as they are raised, before they reach the backend.
        TestSdk.waitFor { "APP_STARTED" in TestSdk.eventNames() }

        // APP_INSTALLED is high priority, so the queue goes out at once.
        TestSdk.waitFor {
            TestSdk.backend.events.map { it["name"]!!.jsonPrimitive.content }.containsAll(listOf("APP_INSTALLED", "APP_STARTED"))
        }
        // The queue empties only after the backend's reply acknowledged the events.
        TestSdk.waitFor { PLYEventManager.eventStorage.eventsQueue.isEmpty() }
        // Session data travels with APP_STARTED.
        assertTrue(TestSdk.backend.events.first { it["name"]!!.jsonPrimitive.content == "APP_STARTED" }.containsKey("sessionData"))
    }
}
