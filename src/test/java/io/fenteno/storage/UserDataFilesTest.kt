/*
 * Robolectric tests for the storage layer: a generic JSON file store and the user-data store.
 * Before each test, the `@Before` hook sets `PortHolder.context` to the Robolectric application.
 * Each test body runs inside `runBlocking` and passes that coroutine scope to the suspend-style
 * `load` and `save` calls. The user-data tests call `PLYUserDataStorage.close()` first, so each
 * one starts from a reset store.
 */
package io.fenteno.storage

import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.userData.PLYABTestEntity
import io.fenteno.storage.userData.PLYEventFacts
import io.fenteno.storage.userData.PLYPlacementEntity
import io.fenteno.storage.userData.PLYUserData
import io.fenteno.storage.userData.PLYUserDataStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserDataFilesTest {
    @Before
    fun context() {
        PortHolder.context = RuntimeEnvironment.getApplication()
    }

    @Test
    fun `a json file reads back what was saved, and a missing or blank one reads as nothing`() = runBlocking {
        val storage = JsonFileStorage("values.json", Int.serializer().nullable)
        // No file exists yet, so the load gives null; the next assertion expects a file to be
        // there afterwards anyway.
        assertNull(storage.load(this))
        assertTrue(storage.hasFile())
        // `save` takes a lambda that yields the value, here 42, which the next load must return
        // unchanged.
        storage.save(this) { 42 }
        assertEquals(42, storage.load(this))
        // Writing a single space straight to the file checks that blank content loads as null
        // rather than failing to parse.
        storage.file.writeText(" ")
        assertNull(storage.load(this))
    }

    @Test
    @Suppress("DEPRECATION")
    fun `loading the user data moves the A-B tests out of the placements and saves them`() = runBlocking {
        val abTest = PLYABTestEntity("ab", "int_ab", "v", "int_v", "2026-06-15T12:00:00.000Z")
        // This is the old layout, with the A/B test nested in placement `p`'s `abTests`, written
        // to `user_data.json` before the store is configured.
        val old = PLYUserData(placements = mutableMapOf("p" to PLYPlacementEntity("p", "int_p", abTests = listOf(abTest))))
        StorageJson.folder.mkdirs()
        File(StorageJson.folder, "user_data.json").writeText(StorageJson.json.encodeToString(PLYUserData.serializer(), old))

        // Closing first makes `ensureConfigured` read the file just written rather than keep
        // earlier in-memory data.
        PLYUserDataStorage.close()
        PLYUserDataStorage.ensureConfigured()
        assertEquals(abTest, PLYUserDataStorage.userData.abTests["ab"])
        assertEquals(emptyList<PLYABTestEntity>(), PLYUserDataStorage.userData.placements["p"]!!.abTests)
        // The file is decoded from disk, so this checks the migrated form was written back, not
        // only held in memory.
        val saved = StorageJson.json.decodeFromString(PLYUserData.serializer(), File(StorageJson.folder, "user_data.json").readText())
        assertEquals(PLYUserDataStorage.userData, saved)
    }

    @Test
    fun `a placement viewed again keeps internal ids in its lists`() = runBlocking {
        val facts = PLYEventFacts(
            "PRESENTATION_VIEWED", campaignId = "c", internalCampaignId = "int_c", placementId = "p",
            displayedPresentation = "s", internalPresentationId = "int_s",
        )
        PLYUserDataStorage.close()
        PLYUserDataStorage.onPresentationDisplayed(facts, "2026-06-15T12:00:00.000Z")
        PLYUserDataStorage.onPresentationDisplayed(facts, "2026-06-15T12:01:00.000Z")
        val placement = PLYUserDataStorage.userData.placements["p"]!!
        // Two displays of the same facts raise the count to 2, but `screens` and `campaigns` each
        // hold the internal id only once.
        assertEquals(2, placement.displayCount)
        assertEquals(listOf("int_s"), placement.screens)
        assertEquals(listOf("int_c"), placement.campaigns)
    }
}
