/*
 * Checks restore and synchronize: products are bought in the store stub without the SDK, then
 * handed to the backend by restore or synchronize. Each call reports one state to the listener,
 * and the backend's active subscriptions grow by the handed-over plan. A product the backend does
 * not know makes restore report a 400.
 */
package io.fenteno

import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.store.AppStore

@RunWith(RobolectricTestRunner::class)
class RestoreTest {
    /**
     * Read by waitFor on the test thread while the listener appends.
     */
    private val states = java.util.Collections.synchronizedList(mutableListOf<State>())

    /**
     * Buys straight from the store stub, so the SDK learns of it only through restore or
     * synchronize.
     */
    private fun ownInStore(productId: String) {
        AppStore.payNextPurchase()
        AppStore.purchase(TestSdk.activity.get(), productId, null)
    }

    private fun activePlans(): List<String?> {
        // Cleared together with invalidateCache so the call goes to the backend instead of using
        // the last result.
        PLYManager.storage.lastCallSubscription = null
        return runBlocking { Fenteno.getActiveSubscriptions(invalidateCache = true) }.map { it.plan?.vendorId }
    }

    @Test
    fun `restore and synchronize send what the store owns to the backend and report the result`() {
        Fenteno.purchaseListener = { states += it }
        assertNull(TestSdk.start())

        ownInStore("premium.monthly")
        Fenteno.restorePurchases()
        TestSdk.waitFor { states.size == 1 }
        // A null error means the restore succeeded.
        assertEquals(State.Restored(null), states[0])
        assertEquals(listOf("premium_monthly"), activePlans())

        ownInStore("premium.yearly")
        Fenteno.synchronizePurchases()
        TestSdk.waitFor { states.size == 2 }
        assertEquals(State.Synchronized(null), states[1])
        // Synchronize adds the yearly plan and keeps the monthly one.
        assertEquals(listOf("premium_monthly", "premium_yearly"), activePlans())

        ownInStore("unknown.product")
        Fenteno.restorePurchases()
        TestSdk.waitFor { states.size == 3 }
        // The backend refuses the unknown product, and restore reports that as a network error
        // with its code.
        assertEquals(400, ((states[2] as State.Restored).error as PLYError.Network).code)
    }
}
