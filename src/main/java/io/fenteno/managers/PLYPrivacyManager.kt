package io.fenteno.managers

import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.userData.PLYUserDataStorage

/**
 * Follows the consent the user withdrew in this run of the app.
 */
internal class PLYPrivacyManager(private val userDataStorage: PLYUserDataStorage) : PrivacyGates {
    private val revoked: MutableSet<PLYDataProcessingPurpose> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    override fun disallowAnalytics(): Boolean = PLYDataProcessingPurpose.ANALYTICS in revoked

    fun disallowCampaigns(): Boolean = PLYDataProcessingPurpose.CAMPAIGNS in revoked

    /**
     * Analytics takes the session attributes, the queued events and the user's optional data with
     * it; campaigns take the campaign records.
     */
    suspend fun revokeConsent(purposes: Set<PLYDataProcessingPurpose>) {
        revoked += purposes
        if (PLYDataProcessingPurpose.ANALYTICS in purposes) {
            PLYSessionManager.clearForPrivacy(BuiltInAttribute.entries)
            PLYEventManager.eventStorage.removeEvents(PLYEventManager.eventStorage.eventsQueue.toSet())
        }
        userDataStorage.clearForPrivacy(
            analytics = PLYDataProcessingPurpose.ANALYTICS in purposes,
            campaigns = PLYDataProcessingPurpose.CAMPAIGNS in purposes,
        )
    }
}
