/*
 * Writes userData as JSON to user_data.json, overwriting the file that loadUserData reads.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.internal.StorageJson
import java.io.File
import java.io.FileOutputStream
import kotlinx.serialization.json.encodeToStream

internal suspend fun PLYUserDataStorage.save() {
    if (!ensureConfigured()) return

    try {
        // Locking on the current userData object makes concurrent saves write one at a time.
        synchronized(userData) {
            FileOutputStream(File(folder, "user_data.json")).use { outputStream ->
                StorageJson.json.encodeToStream(userData, outputStream)
            }
        }
    } catch (e: Throwable) {
        // Failures are logged at error level, not rethrown.
        PortHolder.loggerPort.internalLog("Saving user_data.json failed", e, LogLevel.ERROR)
    }
}
