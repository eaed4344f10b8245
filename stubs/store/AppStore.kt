// Stand-in for the device's app store: billing is not rebuilt here. A purchase answers unpaid
// unless a test's own call to payNextPurchase made the next one pay; paid purchases are owned and
// listed for restore and synchronization.
package stubs.store

import android.app.Activity
import java.util.UUID

data class StorePurchase(val productId: String, val purchaseToken: String, val orderId: String)

object AppStore {
    private var payNext = false
    private val owned = mutableListOf<StorePurchase>()

    /**
     * For tests only: internal, so no app can call it.
     */
    @Synchronized
    internal fun payNextPurchase() {
        payNext = true
    }

    /**
     * Null when the store took no payment.
     */
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun purchase(activity: Activity, productId: String, offerId: String?): StorePurchase? {
        if (!payNext) return null
        payNext = false
        return StorePurchase(productId, UUID.randomUUID().toString(), "ORDER-${owned.size + 1}").also { owned += it }
    }

    @Synchronized
    fun ownedPurchases(): List<StorePurchase> = owned.toList()
}
