/*
 * Defines the events the SDK raises and the properties serialized with each. Every event gets a
 * random UUID id and a UTC ISO 8601 date when it is constructed. Presentation events copy the
 * presentation's ids into PLYEventFacts through the private facts helper, tagged with the event
 * name. Constructing PresentationViewed has side effects: it reads the shared fromDeeplink flag,
 * resets it, and records the presentation in PLYSessionManager.
 */
package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.storage.userData.PLYEventFacts
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so each event fills only the fields it needs.
 */
@Serializable
data class PLYEventProperties(
    val eventCreatedAt: String? = null,
    val source: String? = null,
    val planVendorId: String? = null,
    val offerVendorId: String? = null,
    val errorMessage: String? = null,
    val fromDeeplink: Boolean? = null,
    val presentation: PLYEventFacts? = null,
)

/**
 * An event the SDK raises. maxSendCount is how often it may be raised in one session.
 */
sealed class PLYEvent(val name: String, val properties: PLYEventProperties, val maxSendCount: Int = Int.MAX_VALUE) {
    /**
     * Set per instance at construction, so two events built from the same arguments still have
     * different ids.
     */
    val id: String = UUID.randomUUID().toString()
    val date: String = DateUtils.getCurrentDate()

    internal fun toEventFacts(): PLYEventFacts? = properties.presentation

    class AppStarted : PLYEvent("APP_STARTED", PLYEventProperties(), 1)

    /**
     * Also stores its creation time in eventCreatedAt. That value comes from a separate
     * getCurrentDate call, not the one that sets date.
     */
    class AppInstalled : PLYEvent("APP_INSTALLED", PLYEventProperties(eventCreatedAt = DateUtils.getCurrentDate()), 1)

    class DeepLinkOpened(source: String, presentation: PLYPresentationBase.Loaded?) :
        PLYEvent("DEEP_LINK_OPENED", PLYEventProperties(source = source, presentation = presentation?.facts("DEEP_LINK_OPENED")))

    /**
     * errorMessage is copied from error.message. When presentation is null, the event carries no
     * facts.
     */
    class InAppPurchaseFailed(
        error: PLYError,
        planVendorId: String,
        offerVendorId: String?,
        presentation: PLYPresentationBase.Loaded?,
    ) : PLYEvent(
        "IN_APP_PURCHASE_FAILED",
        PLYEventProperties(
            planVendorId = planVendorId,
            offerVendorId = offerVendorId,
            errorMessage = error.message,
            presentation = presentation?.facts("IN_APP_PURCHASE_FAILED"),
        )
    )

    /**
     * Raised by the presentation view once shown. It takes the deeplink flag and clears it, and
     * the presentation becomes the session's last displayed one.
     */
    class PresentationViewed(presentation: PLYPresentationBase.Loaded) : PLYEvent(
        "PRESENTATION_VIEWED",
        PLYEventProperties(fromDeeplink = fromDeeplink, presentation = presentation.facts("PRESENTATION_VIEWED"))
    ) {
        /**
         * Runs after the superclass constructor has already read fromDeeplink into the properties,
         * so this reset only affects the next PresentationViewed.
         */
        init {
            fromDeeplink = false
            PLYSessionManager.lastDisplayedPresentation = presentation
        }
    }

    class PresentationClosed(presentation: PLYPresentationBase.Loaded) :
        PLYEvent("PRESENTATION_CLOSED", PLYEventProperties(presentation = presentation.facts("PRESENTATION_CLOSED")))

    companion object {
        /**
         * Set when a deeplink displays a presentation, so its PRESENTATION_VIEWED says so.
         */
        var fromDeeplink: Boolean = false
    }
}

/**
 * Maps a presentation's ids onto PLYEventFacts, storing screenId as displayedPresentation.
 */
private fun PLYPresentationBase.Loaded.facts(eventName: String) = PLYEventFacts(
    eventName = eventName,
    abTestId = abTestId,
    internalAbTestId = internalAbTestId,
    abTestVariantId = abTestVariantId,
    internalAbTestVariantId = internalAbTestVariantId,
    campaignId = campaignId,
    internalCampaignId = internalCampaignId,
    placementId = placementId,
    internalPlacementId = internalPlacementId,
    displayedPresentation = screenId,
    internalPresentationId = internalPresentationId,
    audienceId = audienceId,
    internalAudienceId = internalAudienceId,
)
