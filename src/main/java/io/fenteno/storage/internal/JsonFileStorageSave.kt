/*
 * Writes the value from content to the storage file as JSON after an optional wait. Saves that
 * share one storage hold its writeLock, so their writes never interleave. Failures are logged at
 * ERROR level instead of being thrown.
 */
package io.fenteno.storage.internal

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.encodeToStream
import java.io.FileOutputStream

internal class JsonFileStorageSave<T>(
    private val awaitReady: (suspend () -> Unit)?,
    private val storage: JsonFileStorage<T>,
    private val content: () -> T?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        awaitReady?.invoke()
        // Skip the write if the scope was cancelled while we were waiting in
        // awaitReady.
        if (!scope.isActive) return
        try {
            synchronized(storage.writeLock) {
                // Opening the stream truncates the existing file. Because content() runs inside
                // the lock, each save writes the value current at that moment.
                FileOutputStream(storage.file).use { output ->
                    storage.json.encodeToStream(storage.serializer, content(), output)
                }
            }
        } catch (ex: Throwable) {
            PortHolder.loggerPort.internalLog(ex.message ?: "Saving ${storage.fileName} failed", ex, LogLevel.ERROR)
        }
    }
}
