/*
 * Models fetched presentations, their display states and the outcome reported when one ends.
 * Loaded is Parcelable, but its three callback fields can't be parcelled. TypeParceler annotations
 * therefore route each callback through a registry-backed parceler that writes a key in its place.
 * state is ignored when parcelling, so a copy rebuilt from a parcel starts with null state.
 * display and buildView both hand the presentation itself to PLYPresentationDisplayController.
 */
package io.fenteno.ext.presentation

import android.content.Context
import android.os.Parcelable
import io.fenteno.internal.presentation.ActionParceler
import io.fenteno.internal.presentation.OutcomeParceler
import io.fenteno.internal.presentation.PresentedParceler
import io.fenteno.managers.presentation.PLYPresentationDisplayController
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.ext.State
import io.fenteno.models.presentation.PLYFlow
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler

enum class PLYPresentationDisplayMode { DEFAULT, PREVIEW }

enum class PLYPresentationType { NORMAL, FALLBACK, DEACTIVATED, CLIENT }

/**
 * These are the values stored in a Loaded's state through emitState.
 */
sealed class PLYPresentationState {
    object Displayed : PLYPresentationState()
    data class Error(val error: PLYError) : PLYPresentationState()
    data class Dismissed(val outcome: PLYPresentationOutcome) : PLYPresentationState()
}

/**
 * How a presentation ended: the plan and purchase state when one was bought in it, or the error.
 */
data class PLYPresentationOutcome(
    val presentation: PLYPresentationBase.Loaded?,
    val plan: PLYPlan? = null,
    val purchaseState: State? = null,
    val error: PLYError? = null,
)

sealed class PLYPresentationBase {
    /**
     * A fetched presentation. Vendor ids are the app's own names, internal ids the backend's.
     * displayMode is the transition the presentation asks to be shown with.
     */
    @Parcelize
    @TypeParceler<(() -> Unit)?, ActionParceler>
    /**
     * onDismissed and onPresented are parcelled the same way as onCloseRequested: their parcelers
     * write a PresentationRegistry key and look the callback up again on unparcel.
     */
    @TypeParceler<((PLYPresentationOutcome) -> Unit)?, OutcomeParceler>
    @TypeParceler<((PLYPresentationBase.Loaded?, PLYError?) -> Unit)?, PresentedParceler>
    /**
     * state is declared in the body, not the constructor, so equals, hashCode and copy ignore it
     * while still comparing the callbacks.
     */
    data class Loaded(
        val type: PLYPresentationType = PLYPresentationType.NORMAL,
        val screenId: String? = null,
        val internalPresentationId: String? = null,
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
        val contentId: String? = null,
        val requestId: String? = null,
        val request: PLYPresentationRequest? = null,
        val flow: PLYFlow? = null,
        val runningFlow: PLYFlow? = null,
        val displayMode: PLYTransition? = null,
        val displayCloseButton: Boolean? = null,
        val displayBackButton: Boolean? = null,
        val backgroundColor: String? = null,
        val userBackgroundColor: Int? = null,
        val userProgressColor: Int? = null,
        val onCloseRequested: (() -> Unit)? = null,
        val onDismissed: ((PLYPresentationOutcome) -> Unit)? = null,
        val onPresented: ((Loaded?, PLYError?) -> Unit)? = null,
    ) : PLYPresentationBase(), Parcelable {
        /**
         * The last state emitted for this presentation.
         */
        @IgnoredOnParcel
        @Volatile
        var state: PLYPresentationState? = null
            private set

        // Only records the state and notifies no one. Because the field is volatile, a state set
        // on one thread is seen by readers on another.
        fun emitState(state: PLYPresentationState) {
            this.state = state
        }

        // Falls back to an empty PLYPresentationRequest when the presentation carries no request.
        fun display(context: Context) =
            PLYPresentationDisplayController.displayFlow(this, context, request ?: PLYPresentationRequest())

        // Passes along the presentation's own onDismissed together with requestOverride, which may
        // be null.
        fun buildView(
            context: Context,
            displayMode: PLYPresentationDisplayMode,
            requestOverride: PLYPresentationRequest?,
        ): PLYPresentationView? = PLYPresentationDisplayController.buildView(this, context, displayMode, requestOverride, onDismissed)
    }
}
