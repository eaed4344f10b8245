// The example host app: an Activity that starts the SDK against the backend stand-in and prints
// what came back. Robolectric is its host here; example/run starts the stand-in and runs it.
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import io.fenteno.ext.Fenteno
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fenteno.start(this, "test-api-key", System.getProperty("example.apiUrl", "http://127.0.0.1:18080/")) { error ->
            println(if (error == null) "Fenteno started with products ${Fenteno.products}" else "Fenteno did not start: $error")
            done = true
        }
    }

    companion object {
        @Volatile
        var done = false
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {
    @Test
    fun run() {
        // What a merged manifest and the system do for an app: start androidx.startup, then show the activity.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "io.fenteno.androidx-startup")
        Robolectric.buildActivity(HostActivity::class.java).setup()
        val end = System.currentTimeMillis() + 15_000
        while (!HostActivity.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(HostActivity.done) { "No answer from the backend" }
    }
}
