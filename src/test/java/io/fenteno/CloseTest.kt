/*
 * Robolectric test of Fenteno.close. After a presentation has been fetched and registered, close
 * is expected to clear the started and configured flags, the products, the loggers, the registered
 * presentation and the stored screens.
 */
package io.fenteno

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloseTest {
    @Test
    fun `close stops the SDK and drops what it held`() {
        assertNull(TestSdk.start())
        val loaded = runBlocking { Fenteno.fetchPresentation(PLYPresentationRequest(presentationId = "paywall_main")) }
        // Checked before close, so the later assertNull shows close removed the entry rather than
        // that it never existed.
        assertNotNull(PresentationRegistry.presentation(loaded.requestId))

        Fenteno.close()

        assertFalse(PLYSessionManager.sdkStarted)
        assertFalse(PLYManager.isConfigured())
        assertTrue(Fenteno.products.isEmpty())
        assertTrue(PLYLogger.loggers.isEmpty())
        assertNull(PresentationRegistry.presentation(loaded.requestId))
        assertEquals(emptyMap<String, Any>(), PLYUserDataStorage.userData.screens)
    }
}
