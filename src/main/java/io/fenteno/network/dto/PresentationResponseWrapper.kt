/*
 * Decodes a presentation answer and turns it into PLYPresentationBase.Loaded, the form the rest of
 * the SDK uses. Only id is required. type defaults to NORMAL, and a fresh random request id is
 * generated when the answer carries none.
 */
package io.fenteno.network.dto

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.models.presentation.PLYFlow
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.models.PLYTransition
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A presentation as the backend sends it. Each fetch gets its own request id.
 */
@Serializable
internal data class PresentationResponseWrapper(
    val id: String,
    val internalId: String? = null,
    val type: PLYPresentationType = PLYPresentationType.NORMAL,
    val requestId: String = UUID.randomUUID().toString(),
    val placementId: String? = null,
    val internalPlacementId: String? = null,
    val campaignId: String? = null,
    val internalCampaignId: String? = null,
    val abTestId: String? = null,
    val internalAbTestId: String? = null,
    val abTestVariantId: String? = null,
    val internalAbTestVariantId: String? = null,
    val audienceId: String? = null,
    val internalAudienceId: String? = null,
    val flow: PLYFlow? = null,
    val transition: PLYTransition? = null,
    val displayCloseButton: Boolean? = null,
    val displayBackButton: Boolean? = null,
    val backgroundColor: String? = null,
) {
    /**
     * The request is copied with this requestId, so the Loaded and its request carry the same id.
     * The close and back buttons take the answer's value and fall back to the request's only when
     * the answer has none. For example, answer null with request true gives true, while answer
     * false with request true gives false. contentId comes only from the request, backgroundColor
     * only from the answer, and transition becomes displayMode.
     */
    fun toLoaded(request: PLYPresentationRequest) = PLYPresentationBase.Loaded(
        type = type,
        screenId = id,
        internalPresentationId = internalId,
        placementId = placementId,
        internalPlacementId = internalPlacementId,
        campaignId = campaignId,
        internalCampaignId = internalCampaignId,
        abTestId = abTestId,
        internalAbTestId = internalAbTestId,
        abTestVariantId = abTestVariantId,
        internalAbTestVariantId = internalAbTestVariantId,
        audienceId = audienceId,
        internalAudienceId = internalAudienceId,
        contentId = request.contentId,
        requestId = requestId,
        request = request.copy(requestId = requestId),
        flow = flow,
        displayMode = transition,
        displayCloseButton = displayCloseButton ?: request.displayCloseButton,
        displayBackButton = displayBackButton ?: request.displayBackButton,
        backgroundColor = backgroundColor,
    )
}
