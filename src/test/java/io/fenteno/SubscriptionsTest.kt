/*
 * Checks how subscriptions are cached: a fetch is skipped within a minute of the last one, even
 * when the cache is invalidated, and a backend failure leaves the cached lists in place. buy
 * replaces the purchase listener and waits for one purchase. The last part swaps the backend for a
 * bare HTTP server on the same port, whose status code the test sets before each call.
 */
package io.fenteno

import com.sun.net.httpserver.HttpServer
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.storage.internal.StorageJson
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.store.AppStore

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    private fun buy(vendorId: String) {
        var bought = false
        // Any later state resets the flag.
        Fenteno.purchaseListener = { bought = it is State.Purchased }
        AppStore.payNextPurchase()
        Fenteno.purchase(TestSdk.activity.get(), Fenteno.products.flatMap { it.plans }.first { it.vendorId == vendorId })
        TestSdk.waitFor { bought }
    }

    private fun active() = runBlocking { Fenteno.getActiveSubscriptions() }.map { it.subscription.planVendorId }
    private fun expired(invalidateCache: Boolean = false) =
        runBlocking { Fenteno.getExpiredSubscriptions(invalidateCache) }.map { it.subscription.planVendorId }

    @Test
    fun `subscriptions are cached for their TTL, fetched once a minute at most, and kept when the backend fails`() {
        assertNull(TestSdk.start())
        buy("premium_monthly")
        assertEquals(listOf("premium_monthly"), active())
        val file = File(StorageJson.folder, "active_subscriptions.json")
        // The file is written in the background, so the test waits for it.
        TestSdk.waitFor { file.readText().contains("premium_monthly") }

        buy("premium_expired")
        assertEquals(emptyList<String>(), expired())
        // Within a minute of the last call even an invalidated cache is not refetched, so the new
        // expired plan is not yet seen.
        assertEquals(emptyList<String>(), expired(invalidateCache = true))
        // Backdating the last call by two minutes, past the one-minute limit, lets a plain call
        // fetch again.
        PLYManager.storage.lastCallSubscription = DateUtils.toISO8601(Date(System.currentTimeMillis() - 120_000))
        assertEquals(listOf("premium_expired"), expired())

        // The backend's port now answers with the code below.
        val port = URI(TestSdk.backend.url).port
        TestSdk.backend.stop()
        var code = 521
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // The handler reads code on each request, and -1 sends no body.
            createContext("/") { it.sendResponseHeaders(code, -1); it.close() }
            start()
        }
        PLYManager.storage.lastCallSubscription = null
        // A 521 does not make the fetch throw.
        runBlocking { PLYManager.fetchRemoteSubscriptions() }
        code = 500
        PLYManager.storage.lastCallSubscription = null
        // A 500 does throw, as PLYError.Network carrying the code.
        assertEquals(500, runCatching { runBlocking { PLYManager.fetchRemoteSubscriptions() } }.exceptionOrNull().let { (it as PLYError.Network).code })
        PLYManager.storage.lastCallSubscription = null
        // After the failed fetches, the cached lists are still returned.
        assertEquals(listOf("premium_monthly"), active())
        assertEquals(listOf("premium_expired"), expired())
    }
}
