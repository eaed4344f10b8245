/*
 * Reads persisted user data from user_data.json in the storage folder into userData, first
 * creating the folder and an empty file if they are missing. Any exception is logged rather than
 * rethrown.
 */
package io.fenteno.storage.userData

import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.internal.StorageJson
import java.io.File
import java.io.FileInputStream
import kotlinx.serialization.json.decodeFromStream

internal suspend fun PLYUserDataStorage.loadUserData() {
    try {
        // Create folder if it doesn't exist
        if (!folder.exists()) {
            folder.mkdirs()
        }

        // Create file if it doesn't exist
        val file = File(folder, "user_data.json")
        if (!file.exists()) {
            file.createNewFile()
        }

        // Read and parse the file
        FileInputStream(file).use { inputStream ->
            if (inputStream.available() > 0) {
                // An empty file, such as one just created, skips decoding, so userData keeps its
                // current value.
                userData = StorageJson.json.decodeFromStream<PLYUserData>(inputStream)
                PortHolder.loggerPort.i("User data loaded successfully")
            }
        }

        // Runs even when nothing was decoded, but is skipped if an earlier step threw.
        migrateAbTests()
    } catch (e: Throwable) {
        PortHolder.loggerPort.e("Failed to load user data from user_data.json", e)
    }
}
