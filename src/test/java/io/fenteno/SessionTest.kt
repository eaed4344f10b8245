/*
 * Checks when coming back from the background starts a new session, and how consecutive days are
 * counted. returnAfter fakes a stay in the background without waiting: it stops the session
 * manager, rewrites its private background start time, then starts it again. The age of the
 * current session decides whether the day streak grows or resets.
 */
package io.fenteno

import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.managers.PLYSessionManager
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private fun returnAfter(minutes: Int) {
        val owner = ProcessLifecycleOwner.get()
        PLYSessionManager.onStop(owner)
        // The field is private, so reflection sets it to the given number of minutes ago.
        PLYSessionManager::class.java.getDeclaredField("backgroundStartedAt").apply { isAccessible = true }
            .set(PLYSessionManager, Date(System.currentTimeMillis() - minutes * 60_000L))
        PLYSessionManager.onStart(owner)
    }

    @Test
    fun `a return after 30 minutes in the background starts a session that counts consecutive days`() {
        assertNull(TestSdk.start())
        assertEquals(1, PLYSessionManager.numberOfAppSessions)
        assertEquals(1, PLYSessionManager.consecutiveDaysOpened)

        // 29 minutes is under the threshold, so the same session goes on.
        returnAfter(29)
        assertEquals(1, PLYSessionManager.numberOfAppSessions)

        // With the current session a day old, the next session falls on the following day.
        PLYSessionManager.currentSessionAt = Date(System.currentTimeMillis() - 24 * 3600_000L)
        returnAfter(31)
        assertEquals(2, PLYSessionManager.numberOfAppSessions)
        // One day apart extends the streak from 1 to 2.
        assertEquals(2, PLYSessionManager.consecutiveDaysOpened)
        TestSdk.waitFor { TestSdk.eventNames().count { it == "APP_STARTED" } == 2 }

        // Three days without a session breaks the streak, which starts again at 1.
        PLYSessionManager.currentSessionAt = Date(System.currentTimeMillis() - 3 * 24 * 3600_000L)
        returnAfter(31)
        assertEquals(1, PLYSessionManager.consecutiveDaysOpened)
    }
}
