/*
 * Serializes an offering record under single-letter keys; offerId alone is optional and becomes
 * null when missing.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("offerings")
@Serializable
internal data class PLYDynamicOffering(
    @SerialName("o")
    val offerId: String? = null,

    @SerialName("p")
    val planId: String,

    @SerialName("r")
    val reference: String
)
