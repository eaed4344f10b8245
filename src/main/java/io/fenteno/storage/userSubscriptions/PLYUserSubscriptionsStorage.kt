/*
 * Keeps the active and expired subscription lists in memory and writes each to its own JSON file.
 * Each setter first replaces the in-memory list, then launches a save on fentenoScope. load()
 * reads both files and replaces both lists, so the getters return empty lists until it has run.
 */
package io.fenteno.storage.userSubscriptions

import io.fenteno.common.fentenoScope
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.internal.JsonFileStorage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

/**
 * The user's subscriptions as last fetched, each list kept in its own file and saved when set.
 */
internal object PLYUserSubscriptionsStorage {
    private val activeFile = JsonFileStorage("active_subscriptions.json", ListSerializer(PLYSubscriptionData.serializer()).nullable)
    private val expiredFile = JsonFileStorage("expired_subscriptions.json", ListSerializer(PLYSubscriptionData.serializer()).nullable)

    @Volatile
    private var active: List<PLYSubscriptionData> = emptyList()

    @Volatile
    private var expired: List<PLYSubscriptionData> = emptyList()

    var activeSubscriptions: List<PLYSubscriptionData>
        get() = active
        set(value) {
            active = value
            // The save gets a lambda that reads the field when save calls it, not the value
            // captured here, so a save that runs late writes the newest list.
            fentenoScope.launch { activeFile.save(this) { active } }
        }

    var expiredSubscriptions: List<PLYSubscriptionData>
        get() = expired
        set(value) {
            expired = value
            fentenoScope.launch { expiredFile.save(this) { expired } }
        }

    suspend fun load() = coroutineScope {
        // A missing file or a stored null gives an empty list through orEmpty, so the field never
        // becomes null.
        active = activeFile.load(this).orEmpty()
        expired = expiredFile.load(this).orEmpty()
    }
}
