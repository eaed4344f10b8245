/*
 * Keeps a bounded queue of events of a generic type in memory and mirrors it to SharedPreferences
 * as one JSON list. Each add or removal changes the queue under a lock on the queue itself, then
 * launches an IO coroutine that serializes a snapshot and writes it under a lock on the storage
 * object. loadEvents replaces the in-memory contents with the stored list, so events added before
 * it finishes are dropped when stored data exists. With a null context nothing is saved or loaded.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.fenteno.internal.contracts.PortHolder
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PLYEventStorage<T>(
    private val context: Context?,
    private val scope: CoroutineScope,
    val maxQueueSize: Int,
    private val serializer: KSerializer<T>,
    private val json: Json = Json
) {
    companion object {
        const val PREFERENCES_NAME = "io.fenteno.preferences.events"
        const val KEY_EVENTS = "events"
    }

    val eventsQueue: ConcurrentLinkedQueue<T> = ConcurrentLinkedQueue()
    var eventsLoaded: Boolean = false

    val preferences: SharedPreferences?
        get() = context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * At capacity the head is evicted first; with maxQueueSize 3 and [a,b,c], asFirst x polls a,
     * giving [b,c], then yields [x,b,c].
     */
    fun addEvent(event: T, asFirst: Boolean = false) {
        synchronized(eventsQueue) {
            if(asFirst) {
                // ConcurrentLinkedQueue has no addFirst, so the queue is copied, extended at the
                // front, and refilled.
                val tempQueue = LinkedList(eventsQueue)
                if(tempQueue.size >= maxQueueSize) {
                    tempQueue.poll()
                }
                tempQueue.addFirst(event)
                eventsQueue.clear()
                eventsQueue.addAll(tempQueue)
            } else {
                if(eventsQueue.size >= maxQueueSize) {
                    eventsQueue.poll()
                }
                eventsQueue.add(event)
            }
            saveEvents()
        }
    }

    fun removeEvents(events: Set<T>) {
        synchronized(eventsQueue) {
            eventsQueue.removeAll(events)
            saveEvents()
        }
    }

    // Persists a snapshot of the queue as JSON on the IO dispatcher
    private fun saveEvents(): Job = scope.launch(Dispatchers.IO) {
        // Saves may run concurrently; this lock keeps each encode-and-write from interleaving with
        // another save or a load.
        synchronized(this@PLYEventStorage) {
            val serializedEvents =
                json.encodeToString(ListSerializer(serializer), eventsQueue.toList())
            preferences?.edit {
                putString(KEY_EVENTS, serializedEvents)
            }
        }
    }

    suspend fun loadEvents() {
        withContext(Dispatchers.IO) {
            synchronized(this@PLYEventStorage) {
                val serializedEvents = preferences?.getString(KEY_EVENTS, null)
                serializedEvents?.let {
                    // A decode failure is only logged and leaves the queue as it was, yet
                    // eventsLoaded is still set below.
                    try {
                        val loadedEvents = json.decodeFromString(ListSerializer(serializer), it)
                        synchronized(eventsQueue) {
                            eventsQueue.clear()
                            eventsQueue.addAll(loadedEvents)
                        }
                    } catch (e: Exception) {
                        PortHolder.loggerPort.e("Error decoding JSON: ${e.message}", e)
                    }
                }
                eventsLoaded = true
            }
        }
    }
}
