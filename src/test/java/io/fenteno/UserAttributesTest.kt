/*
 * Checks that attribute changes reach the listener, each with whether it changed anything. It also
 * checks that a set attribute goes to the backend with the events tracked for it. The listener
 * writes one line per call, so the final list shows order and flags together.
 */
package io.fenteno

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYUserAttributeListener
import io.fenteno.managers.PLYSessionManager
import io.fenteno.storage.userData.PLYUserAttribute
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserAttributeValue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserAttributesTest {
    @Test
    fun `set and removed attributes reach the listener and go with the events that track them`() {
        val heard = mutableListOf<String>()
        Fenteno.userAttributeListener = object : PLYUserAttributeListener {
            override fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any?, changed: Boolean) {
                // changed is false when the same value is set again.
                heard += "set $key $type $value $changed"
            }

            override fun onUserAttributeRemoved(key: String, existed: Boolean) {
                // existed is false when the key was already gone.
                heard += "removed $key $existed"
            }
        }
        assertNull(TestSdk.start())
        val age = PLYUserAttribute("age", PLYUserAttributeValue.IntValue(30))
        runBlocking {
            Fenteno.setUserAttribute(age)
            // Setting the same value a second time still calls the listener.
            Fenteno.setUserAttribute(age)
        }

        // APP_STARTED is among the configuration's userAttributesTrackedEvents.
        PLYSessionManager.startNewSession()
        TestSdk.waitFor {
            // Matches any event whose userAttributes array mentions the key.
            TestSdk.backend.events.any { event -> event["userAttributes"]?.jsonArray?.any { it.toString().contains("\"age\"") } == true }
        }

        runBlocking {
            Fenteno.removeUserAttribute("age")
            Fenteno.removeUserAttribute("age")
        }
        // The two calls per operation show the flag true the first time and false the second.
        assertEquals(listOf("set age INT 30 true", "set age INT 30 false", "removed age true", "removed age false"), heard)
    }
}
