/*
 * Checks the bounded event queue and how it is saved in preferences. Each storage holds at most
 * three string events and runs on the SDK's scope. Saving happens in the background, so the test
 * waits for the stored JSON before loading it into a new instance.
 */
package io.fenteno.storage

import io.fenteno.TestSdk
import io.fenteno.common.fentenoScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PLYEventStorageTest {
    private fun storage() = PLYEventStorage(RuntimeEnvironment.getApplication(), fentenoScope, 3, String.serializer())

    @Test
    fun `a full queue drops its oldest event, whichever end the new one joins`() {
        val storage = storage()
        // Adding a fourth event drops a, the oldest.
        listOf("a", "b", "c", "d").forEach { storage.addEvent(it) }
        assertEquals(listOf("b", "c", "d"), storage.eventsQueue.toList())
        // Put at the front, e still pushes out the oldest of the rest, b.
        storage.addEvent("e", asFirst = true)
        assertEquals(listOf("e", "c", "d"), storage.eventsQueue.toList())
    }

    @Test
    fun `the queue is kept in preferences and loaded by the next run`() {
        val storage = storage()
        listOf("a", "b", "c").forEach { storage.addEvent(it) }
        storage.removeEvents(setOf("b"))
        val saved = """["a","c"]"""
        // The queue is written in the background as a JSON array.
        TestSdk.waitFor { storage.preferences!!.getString(PLYEventStorage.KEY_EVENTS, null) == saved }

        val next = storage()
        runBlocking { next.loadEvents() }
        assertEquals(listOf("a", "c"), next.eventsQueue.toList())

        // commit writes at once.
        next.preferences!!.edit().putString(PLYEventStorage.KEY_EVENTS, "not json").commit()
        runBlocking { next.loadEvents() }
        // Text that is not JSON leaves the loaded queue as it was.
        assertEquals(listOf("a", "c"), next.eventsQueue.toList())
    }
}
