/*
 * Locates the SDK's JSON files under the app's files folder and wraps one file per stored value.
 * Loading and saving are handed to JsonFileStorageLoad and JsonFileStorageSave. StorageComponents
 * holds the hooks into the SDK that PLYManager sets; each stays null until then.
 */
package io.fenteno.storage.internal

import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.PLYSessionStorage
import io.fenteno.storage.PLYStorage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Defaults are written out and unknown keys are skipped when reading.
 */
internal object StorageJson {
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The folder of the SDK's files.
     */
    val folder: File get() = File(PortHolder.context?.filesDir, "io.fenteno")
}

/**
 * A value kept as JSON in one file of the SDK's folder.
 */
internal class JsonFileStorage<T>(val fileName: String, val serializer: KSerializer<T?>) {
    val json: Json = StorageJson.json
    val writeLock = Any()
    /**
     * Resolved on each access, so it follows the current context. With no context, File gets a
     * null parent and the path becomes relative.
     */
    val file: File get() = File(StorageJson.folder, fileName)

    fun hasFile() = file.exists()

    fun createFileIfMissing() {
        file.parentFile?.mkdirs()
        // createNewFile returns false and leaves an existing file as it is, so repeated calls keep
        // its content.
        file.createNewFile()
    }

    suspend fun load(scope: CoroutineScope): T? = JsonFileStorageLoad(createIfMissing = true, storage = this)(scope)

    /**
     * content is passed as a function rather than a value, for the saver to call.
     */
    suspend fun save(scope: CoroutineScope, content: () -> T?) = JsonFileStorageSave(null, this, content)(scope)
}

interface SubscriptionsReshaper

interface PlanResolver

/**
 * What the storage code gets from the SDK, wired by PLYManager.
 */
internal object StorageComponents {
    var subscriptionsReshaper: SubscriptionsReshaper? = null
    var planResolver: PlanResolver? = null
    var sessionStorageProvider: (() -> PLYSessionStorage)? = null
    var sharedStorageProvider: (() -> PLYStorage)? = null
}
