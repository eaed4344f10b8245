/*
 * Turns a presentation request into a loaded presentation. It picks one backend route, runs the
 * call through PLYManager.network, checks the response and registers the result in the
 * PresentationRegistry before returning it. The route depends on the display mode and on which of
 * the request's flow fields are set.
 */
package io.fenteno.managers.presentation

import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest

/**
 * Fetches the presentation the request names, by the first route that fits: preview, flow action,
 * flow, then presentation (for a product or plan, or by placement, campaigns and event as query
 * options). Failures are thrown as PLYError.
 */
internal suspend fun Fenteno.fetchAsyncPresentationInternal(
    request: PLYPresentationRequest,
    displayMode: PLYPresentationDisplayMode,
): PLYPresentationBase.Loaded {
    val api = PLYManager.apiService
    val flow = request.flow
    // Deeplink parameters come first, then query options, then the three named filters. With map
    // plus, a later entry replaces an earlier one with the same key, so request.placementId
    // overrides a placement_id in queryOptions. Example: campaignIds [a, b] becomes campaign_ids
    // to "a,b". Only the last route sends these options.
    val options = request.deeplinkUrl.orEmpty() + request.queryOptions.orEmpty() + listOfNotNull(
        request.placementId?.let { "placement_id" to it },
        request.campaignIds?.let { "campaign_ids" to it.joinToString(",") },
        request.eventId?.let { "event_id" to it },
    )
    val response = PLYManager.network {
        when {
            // Preview wins even when flow fields are also set.
            displayMode == PLYPresentationDisplayMode.PREVIEW -> api.getPresentationPreview(request.presentationId)
            // Needs both the flow object and an action id. A missing presentationId is sent as an
            // empty string, and the version is the flow's own, "1" unless given.
            flow != null && request.flowActionId != null -> api.getPresentationForFlowAction(
                flow.id, request.presentationId.orEmpty(), request.flowActionId, flow.version,
                displayModeOverride = request.displayModeOverride,
            )
            // Reached when the flow-action route did not apply, for example flowId set but no
            // flowActionId.
            request.flowId != null -> api.getPresentationForFlow(request.flowId, displayModeOverride = request.displayModeOverride)
            else -> api.getPresentation(
                request.presentationId, request.productId, request.planId,
                options = options, displayModeOverride = request.displayModeOverride,
            )
        }
    }
    val body = response.body()
    // A successful status with no body also fails. The error body, or the HTTP message when there
    // is none, becomes the PLYError message.
    if (!response.isSuccessful || body == null) {
        throw PLYError.Network(response.code(), response.errorBody()?.string() ?: response.message())
    }
    // The loaded presentation is registered before the caller receives it.
    return body.toLoaded(request).also { PresentationRegistry.register(it) }
}
