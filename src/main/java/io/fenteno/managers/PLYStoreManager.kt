/*
 * Runs purchases, restores and synchronizations on its own supervisor-job scope and reports each
 * result to Fenteno.purchaseListener through updateState. A purchase goes to AppStore first. A
 * null result fails at once as NotPaid; otherwise a coroutine sends the purchase to
 * verifyPurchase. Every backend call goes through send, which turns a thrown exception into
 * PLYError.Unknown and an unsuccessful response into PLYError.Network, so callers catch only
 * PLYError. Any contentId set beforehand is attached to every receipt body until close clears it.
 */
package io.fenteno.managers

import android.app.Activity
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import retrofit2.Response
import stubs.store.AppStore
import stubs.store.StorePurchase

/**
 * Buys through the app store and has the backend verify what the store sold.
 */
internal object PLYStoreManager : PLYCoroutineScope {
    override val job: CompletableJob = SupervisorJob()

    @Volatile
    private var contentId: String? = null

    fun setContentId(contentId: String?) {
        this.contentId = contentId
    }

    fun updateState(state: State) {
        Fenteno.purchaseListener?.invoke(state)
    }

    @Suppress("UNUSED_PARAMETER")
    fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {
        // A null purchase ends here through failed on the caller's thread, and no coroutine is
        // started.
        val purchase = AppStore.purchase(activity, plan.store_product_id, offer?.vendorId)
            ?: return failed(plan, offer, PLYError.NotPaid)
        launch {
            try {
                val response = send { PLYManager.apiService.verifyPurchase(purchase.toBody(plan, offer)) }
                updateState(State.Purchased(plan, response.body()))
            } catch (e: PLYError) {
                failed(plan, offer, e)
            }
        }
    }

    /**
     * Raises IN_APP_PURCHASE_FAILED with the session's last purchase presentation, then reports
     * PurchaseFailed carrying this error.
     */
    private fun failed(plan: PLYPlan, offer: PLYPromoOffer?, error: PLYError) {
        PLYEventManager.newEvent(
            PLYEvent.InAppPurchaseFailed(error, plan.vendorId, offer?.vendorId, PLYSessionManager.lastPurchasedActionPresentation)
        )
        updateState(State.PurchaseFailed.apply { this.error = error })
    }

    fun restorePurchases(isSilent: Boolean) = launch {
        val error = sendOwned { PLYManager.apiService.restorePurchase(it) }
        // isSilent only skips the listener; the restore requests are still sent.
        if (!isSilent) updateState(State.Restored(error))
    }

    /**
     * auto sends the owned purchases to the synchronize route, otherwise to observe.
     */
    fun synchronizePurchases(auto: Boolean, callback: ((PLYError?) -> Unit)?) = launch {
        val error = sendOwned { PLYManager.apiService.syncPurchase(it, auto) }
        // The callback hears the error before the listener receives Synchronized.
        callback?.invoke(error)
        updateState(State.Synchronized(error))
    }

    private suspend fun sendOwned(call: suspend (PLYPurchaseReceiptBody) -> Response<PLYReceiptResponse>): PLYError? = try {
        // Sends the owned purchases one at a time. The first failure stops the loop, so later
        // purchases aren't sent, and that error is returned instead of thrown.
        AppStore.ownedPurchases().forEach { purchase -> send { call(purchase.toBody(null, null)) } }
        null
    } catch (e: PLYError) {
        e
    }

    private suspend fun send(call: suspend () -> Response<PLYReceiptResponse>): Response<PLYReceiptResponse> {
        val response = try {
            PLYManager.network { call() }
        } catch (e: Exception) {
            // Any failure of the call itself becomes PLYError.Unknown wrapping the cause.
            throw PLYError.Unknown(e)
        }
        // For example, a 409 response with body "x" becomes PLYError.Network(409, "x").
        if (!response.isSuccessful) throw PLYError.Network(response.code(), response.errorBody()?.string())
        return response
    }

    private fun StorePurchase.toBody(plan: PLYPlan?, offer: PLYPromoOffer?) = PLYPurchaseReceiptBody(
        receipt = PLYReceipt(productId, purchaseToken, orderId),
        planVendorId = plan?.vendorId,
        offerVendorId = offer?.vendorId,
        contentId = contentId,
    )

    fun close() {
        // Cancels running purchase, restore and sync coroutines but leaves the job active for
        // later launches.
        job.cancelChildren()
        contentId = null
    }
}
