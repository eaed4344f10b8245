/*
 * Walks purchases through the store stub: an unknown plan, a plan the stub does not pay for, and
 * one paid with payNextPurchase. The listener flattens states into a list, so results are checked
 * by position. A paid purchase ends with the backend listing it among active subscriptions.
 */
package io.fenteno

import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.store.AppStore

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    @Test
    fun `an unknown plan and an unpaid purchase fail, a paid one is verified and becomes a subscription`() {
        // PurchaseFailed is one object, so its error is taken as it is reported.
        val states = java.util.Collections.synchronizedList(mutableListOf<Any>())
        // A failure is stored as its error, any other state as itself.
        Fenteno.purchaseListener = { states += (it as? State.PurchaseFailed)?.error ?: it }
        assertNull(TestSdk.start())
        val host = TestSdk.activity.get()

        // The ghost plan's product is not among the store's products.
        Fenteno.purchase(host, PLYPlan("ghost", "ghost.product"))
        TestSdk.waitFor { "IN_APP_PURCHASE_FAILED" in TestSdk.eventNames() }
        val monthly = Fenteno.products.flatMap { it.plans }.first { it.vendorId == "premium_monthly" }
        Fenteno.purchase(host, monthly)
        // Checked without waiting, so the NotPaid failure must already be reported when the second
        // purchase call returns.
        assertEquals(listOf(PLYError.ProductNotFound, PLYError.NotPaid), states.toList())

        // Only the next purchase is paid.
        AppStore.payNextPurchase()
        Fenteno.purchase(host, monthly)
        TestSdk.waitFor { states.size == 3 }
        assertEquals("premium_monthly", (states[2] as State.Purchased).receipt!!.planVendorId)

        // invalidateCache forces a fresh fetch, so the new subscription is seen at once.
        val active = runBlocking { Fenteno.getActiveSubscriptions(invalidateCache = true) }
        assertEquals(monthly, active.single().plan)
    }
}
