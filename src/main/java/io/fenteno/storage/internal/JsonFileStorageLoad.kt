/*
 * Reads a stored value of type T from a JSON file, optionally creating the file first. A missing
 * file, blank content or any thrown error gives null, and errors are logged at INFO level.
 */
package io.fenteno.storage.internal

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import kotlinx.coroutines.CoroutineScope
import java.io.FileInputStream

internal class JsonFileStorageLoad<T>(
    private val createIfMissing: Boolean,
    private val storage: JsonFileStorage<T>,
) {
    /**
     * Returns null in three cases: no file exists after the optional create, the file holds only
     * whitespace, or any step throws.
     */
    suspend operator fun invoke(scope: CoroutineScope): T? = try {
        if (createIfMissing) {
            storage.createFileIfMissing()
        }

        if (!storage.hasFile()) {
            null
        } else {
            // A blank file is treated as having no stored value.
            FileInputStream(storage.file).use { input ->
                val text = input.readBytes().decodeToString()
                if (text.isBlank()) {
                    null
                } else {
                    storage.json.decodeFromString(storage.serializer, text)
                }
            }
        }
    } catch (ex: Throwable) {
        // Errors from creating, reading and decoding the file all end here. Callers therefore see
        // the same null for a failed read as for an absent value.
        PortHolder.loggerPort.internalLog(ex.message ?: "Read ${storage.fileName} failed", ex, LogLevel.INFO)
        null
    }
}
