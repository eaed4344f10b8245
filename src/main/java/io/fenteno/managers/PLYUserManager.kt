package io.fenteno.managers

import java.util.UUID

/**
 * The anonymous user the backend knows this install as; its id is made once and kept in storage.
 */
internal object PLYUserManager {
    @Volatile
    private var userId: String? = null

    fun userId(): String = userId ?: (PLYManager.storage.anonymousUserId ?: UUID.randomUUID().toString().also {
        PLYManager.storage.anonymousUserId = it
    }).also { userId = it }

    fun close() {
        userId = null
    }
}
