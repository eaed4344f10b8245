/*
 * Pairs a key with a typed value and the legal basis for processing it.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import kotlinx.serialization.Serializable

/**
 * The legal basis falls back to OPTIONAL when it is left out in code or missing from serialized
 * input.
 */
@Serializable
data class PLYUserAttribute(
    val key: String,
    val value: PLYUserAttributeValue,
    val processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
)
