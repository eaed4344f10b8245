/*
 * Holds the serializable bodies and answers of the purchase routes. It also maps the subscription
 * lists of a purchase answer to PLYSubscriptionData by finding the plan's product in
 * PLYManager.products. That lookup reads the products loaded at the moment of the call.
 */
package io.fenteno.models

import io.fenteno.managers.PLYManager
import kotlinx.serialization.Serializable

/**
 * The receipt of one store purchase, as sent to the purchase routes.
 */
@Serializable
data class PLYReceipt(
    val productId: String,
    val purchaseToken: String,
    val orderId: String? = null,
    val amazonUserCountry: String? = null,
)

/**
 * Every field is optional; the fields a route needs are not enforced here.
 */
@Serializable
data class PLYPurchaseReceiptBody(
    val receipt: PLYReceipt? = null,
    val planVendorId: String? = null,
    val offerVendorId: String? = null,
    val contentId: String? = null,
)

@Serializable
data class PLYWebCheckoutReceiptBody(val sessionId: String)

@Serializable
data class PLYReceiptResponse(
    val id: String? = null,
    val planVendorId: String? = null,
    val expiresAt: String? = null,
)

@Serializable
data class PLYLogsBody(val logs: String)

@Serializable
data class PLYUserTransferResponse(val isTransferred: Boolean = false)

@Serializable
data class PLYSubscription(
    val planVendorId: String,
    val purchasedAt: String? = null,
    val expiresAt: String? = null,
)

/**
 * Both lists default to empty, so an answer without them maps to empty data lists.
 */
@Serializable
data class PLYPurchaseResponse(
    val subscriptions: List<PLYSubscription> = emptyList(),
    val expiredSubscriptions: List<PLYSubscription> = emptyList(),
)

/**
 * A subscription with the plan and product it was bought from, when the loaded products hold them.
 */
@Serializable
data class PLYSubscriptionData(
    val subscription: PLYSubscription,
    val plan: PLYPlan? = null,
    val product: PLYProduct? = null,
)

fun PLYPurchaseResponse.toSubscriptionData(): List<PLYSubscriptionData> = subscriptions.map { it.toData() }

fun PLYPurchaseResponse.toExpiredSubscriptionData(): List<PLYSubscriptionData> = expiredSubscriptions.map { it.toData() }

private fun PLYSubscription.toData(): PLYSubscriptionData {
    // The first product holding a plan with this vendor id wins. If no loaded product has one,
    // plan and product are both null.
    val product = PLYManager.products.firstOrNull { product -> product.plans.any { it.vendorId == planVendorId } }
    // first cannot throw here, since the product was chosen for having a matching plan. Example:
    // planVendorId "monthly" found in product P gives the subscription, P's monthly plan and P.
    return PLYSubscriptionData(this, product?.plans?.first { it.vendorId == planVendorId }, product)
}
