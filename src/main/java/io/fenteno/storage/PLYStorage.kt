package io.fenteno.storage

import android.content.Context
import androidx.core.content.edit

/**
 * What the SDK keeps between launches in its shared preferences. Without a context nothing is kept.
 */
internal class PLYStorage(private val context: Context?) {
    private val preferences get() = context?.getSharedPreferences("io.fenteno.preferences", Context.MODE_PRIVATE)

    /**
     * When user_purchases last answered, as an ISO 8601 date.
     */
    var lastCallSubscription: String?
        get() = preferences?.getString("lastCallSubscription", null)
        set(value) = edit { putString("lastCallSubscription", value) }

    /**
     * The server's clock less the device's, in ms.
     */
    var timeDrift: Long
        get() = preferences?.getLong("timeDrift", 0L) ?: 0L
        set(value) = edit { putLong("timeDrift", value) }

    /**
     * The names of the events that are sent to the backend, from the last configuration.
     */
    var trackedEvents: Collection<String>?
        get() = preferences?.getStringSet("trackedEvents", null)
        set(value) = edit { putStringSet("trackedEvents", value?.toSet()) }

    var anonymousUserId: String?
        get() = preferences?.getString("anonymousUserId", null)
        set(value) = edit { putString("anonymousUserId", value) }

    fun clear() = edit { clear() }

    private fun edit(action: android.content.SharedPreferences.Editor.() -> Unit) {
        preferences?.edit(action = action)
    }
}
