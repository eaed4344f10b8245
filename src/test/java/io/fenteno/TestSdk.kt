package io.fenteno

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.os.Looper
import androidx.startup.InitializationProvider
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYError
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.Backend

/**
 * Does the host app's part: the backend stand-in in this process, the SDK started against it and
 * an activity shown. Each test class runs in its own JVM, so the SDK starts once a class.
 */
object TestSdk {
    const val API_KEY = "test-api-key"
    val backend: Backend by lazy { Backend(File("stubs/backend-data")).start() }
    val events: MutableList<PLYEvent> = java.util.Collections.synchronizedList(mutableListOf())
    lateinit var activity: ActivityController<Activity>

    /**
     * beforeConfiguration runs once the SDK has its context.
     */
    fun start(apiKey: String = API_KEY, beforeConfiguration: () -> Unit = {}): PLYError? {
        val app = RuntimeEnvironment.getApplication()
        if (!::activity.isInitialized) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "io.fenteno.androidx-startup")
        }
        var result: Result<PLYError?>? = null
        Fenteno.eventListener = { events += it }
        Fenteno.start(app, apiKey, backend.url) { result = Result.success(it) }
        beforeConfiguration()
        if (!::activity.isInitialized) activity = Robolectric.buildActivity(Activity::class.java).setup()
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    fun eventNames() = events.map { it.name }

    /**
     * The next activity started from the context, once there is one.
     */
    fun nextStarted(context: ContextWrapper = RuntimeEnvironment.getApplication()): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(context).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

    /**
     * Runs the main looper until the condition holds.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
