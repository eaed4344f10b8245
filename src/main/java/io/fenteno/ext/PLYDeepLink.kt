/*
 * Models the kinds of parsed deeplink as a sealed hierarchy, where each subclass carries the
 * fields its kind needs and overrides source with the raw link.
 */
package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationDisplayMode

/**
 * A parsed deeplink waiting to be opened. source is the link as received.
 */
internal sealed class PLYDeepLink(open val source: String) {
    /**
     * Only presentationId and source must be given, and presentationId may itself be null. query
     * defaults to an empty map.
     */
    data class Presentation(
        val presentationId: String?,
        val placementId: String? = null,
        val productId: String? = null,
        val planId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        override val source: String,
        val query: Map<String, String> = emptyMap(),
    ) : PLYDeepLink(source)

    data class Flow(
        val flowId: String?,
        val displayMode: PLYPresentationDisplayMode,
        override val source: String,
    ) : PLYDeepLink(source)

    data class Event(
        val eventId: String,
        val campaignIds: List<String>,
        val displayMode: PLYPresentationDisplayMode,
        override val source: String,
    ) : PLYDeepLink(source)

    /**
     * Its source is the intent URL itself, so the two always match.
     */
    data class UpdateBilling(val intentUrl: String) : PLYDeepLink(intentUrl)
}
