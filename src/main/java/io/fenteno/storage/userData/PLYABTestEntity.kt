/*
 * A serializable record of an A/B test assignment. Its companion helpers build or refresh the
 * record from event facts and turn each missing id into an empty string.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

@Serializable
data class PLYABTestEntity(
    val vendorId: String,
    val internalId: String,
    val variantId: String,
    val internalVariantId: String,
    val date: String
) {
    companion object {
        /**
         * Keeps vendorId and internalId from the existing entity. Only the two variant ids and the
         * date come from facts and currentDate.
         */
        internal fun updateABTest(
            abTest: PLYABTestEntity,
            facts: PLYEventFacts,
            currentDate: String
        ): PLYABTestEntity = abTest.copy(
            variantId = facts.abTestVariantId.orEmpty(),
            internalVariantId = facts.internalAbTestVariantId.orEmpty(),
            date = currentDate
        )

        /**
         * Unlike updateABTest, this also takes both test ids from facts, so every field comes from
         * the event and the given date.
         */
        internal fun newAbTest(
            facts: PLYEventFacts,
            currentDate: String
        ): PLYABTestEntity = PLYABTestEntity(
            vendorId = facts.abTestId.orEmpty(),
            internalId = facts.internalAbTestId.orEmpty(),
            variantId = facts.abTestVariantId.orEmpty(),
            internalVariantId = facts.internalAbTestVariantId.orEmpty(),
            date = currentDate
        )
    }
}
