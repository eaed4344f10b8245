/*
 * Robolectric test that starts the SDK against the test backend and calls the store-specific
 * purchase routes, the purchase listing, web checkout, user transfer and logs through
 * PLYManager.apiService. Each answer is checked as read, and the recorded transfers and logs are
 * checked on the backend.
 */
package io.fenteno

import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYUserManager
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYWebCheckoutReceiptBody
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
class ApiRoutesTest {
    private fun receipt(token: String, country: String? = null) =
        PLYPurchaseReceiptBody(PLYReceipt("premium.monthly", token, amazonUserCountry = country))

    @Test
    fun `the other routes reach the backend and their answers are read`() = runBlocking {
        // The test expects start to return null before any route is called.
        assertNull(TestSdk.start())
        val api = PLYManager.apiService

        val verified = api.verifyPurchaseHuawei(receipt("huawei-token")).body()!!
        assertEquals("premium_monthly", verified.planVendorId)
        // The id from the verify answer fetches the same receipt body back through checkReceipt.
        assertEquals(verified, api.checkReceipt(verified.id!!, "huawei").body())
        assertTrue(api.verifyPurchaseAmazon(receipt("amazon-token", "FR")).isSuccessful)
        assertTrue(api.syncPurchaseHuawei(receipt("huawei-sync"), auto = true).isSuccessful)
        assertTrue(api.syncPurchaseHuawei(receipt("huawei-observe"), auto = false).isSuccessful)
        assertTrue(api.syncPurchaseAmazon(receipt("amazon-observe", "FR")).isSuccessful)
        // After the verify and sync calls above, the listing is expected to hold five
        // subscriptions.
        assertEquals(5, api.getPurchases().body()!!.subscriptions.size)
        assertNotNull(api.verifyWebCheckout("stripe", PLYWebCheckoutReceiptBody("session-1")).body()!!.id)

        // isTransferred reads false, becomes true after transfers(), and the backend records
        // exactly one transfer, for the current user id.
        assertFalse(api.isUserTransferred().body()!!.isTransferred)
        assertTrue(api.transfers().isSuccessful)
        assertTrue(api.isUserTransferred().body()!!.isTransferred)
        assertEquals(listOf(PLYUserManager.userId()), TestSdk.backend.transfers)

        assertTrue(api.sendLogs("a log line").isSuccessful)
        // The backend records the sent line exactly as given.
        assertEquals(listOf("a log line"), TestSdk.backend.logs)
    }
}
