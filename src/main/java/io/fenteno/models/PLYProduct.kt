package io.fenteno.models

import kotlinx.serialization.Serializable

@Serializable
data class PLYProduct(
    val vendorId: String,
    val publicId: String? = null,
    val plans: List<PLYPlan> = emptyList(),
)

/**
 * store_product_id is the id of the product in the app store.
 */
@Serializable
data class PLYPlan(
    val vendorId: String,
    val store_product_id: String,
    val publicId: String? = null,
    val offers: List<PLYPromoOffer> = emptyList(),
) {
    fun isEligibleToOffer(): Boolean = offers.isNotEmpty()
}

@Serializable
data class PLYPromoOffer(val vendorId: String? = null)
