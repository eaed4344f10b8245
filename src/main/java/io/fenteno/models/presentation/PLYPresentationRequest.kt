package io.fenteno.models.presentation

import android.os.Parcelable
import io.fenteno.internal.presentation.ActionParceler
import io.fenteno.internal.presentation.OnLoadedParceler
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import kotlinx.serialization.Serializable

enum class PresentationDisplayMethod { FETCH_CONTROLLER, FETCH_DISPLAY }

/**
 * A flow is a chain of presentations; its steps are fetched by id, version and action.
 */
@Parcelize
@Serializable
data class PLYFlow(
    val id: String,
    val vendorId: String? = null,
    val version: String = "1",
) : Parcelable

/**
 * What to fetch and how to show it. The callbacks are not parcelled: the parcel holds a key to
 * them in the PresentationRegistry.
 */
@Parcelize
@TypeParceler<((Boolean) -> Unit?)?, OnLoadedParceler>
@TypeParceler<(() -> Unit)?, ActionParceler>
data class PLYPresentationRequest(
    val placementId: String? = null,
    val presentationId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val deeplinkUrl: Map<String, String>? = null,
    val flowId: String? = null,
    val campaignIds: List<String>? = null,
    val eventId: String? = null,
    val displayCloseButton: Boolean? = null,
    val displayBackButton: Boolean? = null,
    val onLoaded: ((Boolean) -> Unit?)? = null,
    val onCloseRequested: (() -> Unit)? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null,
    val displayMethod: PresentationDisplayMethod? = null,
    val previousPresentation: String? = null,
    val queryOptions: Map<String, String>? = null,
    val isConditionalFlowAction: Boolean = false,
    val flowActionId: String? = null,
    val flow: PLYFlow? = null,
    val requestId: String? = null,
    val displayModeOverride: String? = null,
) : Parcelable {
    @IgnoredOnParcel
    var cachedPresentationId: String? = null
}
