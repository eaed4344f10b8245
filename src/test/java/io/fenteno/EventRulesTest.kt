/*
 * Checks the event manager's timing and bookkeeping rules directly: the send-interval backoff,
 * clock drift tolerance, the per-session send cap and how a send response trims the stored queue.
 * Each rule is called on its own, with fixed inputs.
 */
package io.fenteno

import io.fenteno.ext.PLYEvent
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.network.EventResponse
import io.fenteno.network.UnacknowledgedEvent
import io.fenteno.network.toEventDto
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class EventRulesTest {
    @Test
    fun `the send interval grows by half on failure up to the maximum and resets on success`() {
        // Each step multiplies by one and a half and drops the fraction, capped at 60: 10, 15, 22
        // (from 22.5), 33, 49 (from 49.5), then 73.5 is held to 60 and stays there.
        val intervals = generateSequence(10L) { PLYEventManager.nextBackoffInterval(false, it, 10, 60) }.take(7).toList()
        assertEquals(listOf(10L, 15, 22, 33, 49, 60, 60), intervals)
        // A success returns the minimum, 10, whatever the current interval was.
        assertEquals(10L, PLYEventManager.nextBackoffInterval(true, 49, 10, 60))
    }

    @Test
    fun `the clock drift counts only beyond its tolerance`() {
        val device = "2026-06-15T12:00:00.000Z"
        // With no server date there is no drift to measure.
        assertEquals(0L, DateUtils.getTimeDrift(null, device, 0))
        // A server clock five minutes ahead differs by exactly the 300000 ms tolerance and still
        // counts as zero.
        assertEquals(0L, DateUtils.getTimeDrift(DateUtils.toDate("2026-06-15T12:05:00.000Z"), device, 300_000))
        // One millisecond past the tolerance, the whole difference is returned, not just the
        // excess. It is negative because the server is behind.
        assertEquals(-300_001L, DateUtils.getTimeDrift(DateUtils.toDate("2026-06-15T11:54:59.999Z"), device, 300_000))
    }

    @Test
    fun `an event goes out no more often in a session than its max send count`() {
        // startNewSession raises its own AppStarted, so the reset is seen on AppInstalled.
        assertTrue(PLYEventManager.canTriggerEvent(PLYEvent.AppInstalled()))
        // AppInstalled may go out once per session, so a second trigger in the same session is
        // refused.
        assertFalse(PLYEventManager.canTriggerEvent(PLYEvent.AppInstalled()))
        PLYSessionManager.startNewSession()
        // A new session resets the count.
        assertTrue(PLYEventManager.canTriggerEvent(PLYEvent.AppInstalled()))
    }

    @Test
    fun `acknowledged events leave the queue, unacknowledged ones and failed batches stay`() {
        val storage = PLYEventManager.eventStorage
        val batch = listOf(PLYEvent.AppStarted().toEventDto(), PLYEvent.AppInstalled().toEventDto())
        batch.forEach { storage.addEvent(it) }

        // A 500 reports failure and leaves both events queued.
        assertFalse(PLYEventManager.handleNetworkResponse(batch, Response.error(500, "".toResponseBody())))
        assertEquals(batch, storage.eventsQueue.toList())

        // The backend lists the second event as unacknowledged, so only the first leaves the
        // queue.
        val response = EventResponse(1, listOf(UnacknowledgedEvent(batch[1].id)))
        assertTrue(PLYEventManager.handleNetworkResponse(batch, Response.success(response)))
        assertEquals(listOf(batch[1]), storage.eventsQueue.toList())
    }
}
