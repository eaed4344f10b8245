/*
 * Keeps the user's attributes and display history in one PLYUserData held in memory. Changes go
 * through update, which takes a mutex, loads the file on first use once a context exists, applies
 * the change and saves. Reads return the in-memory copy without the lock. The attribute setter and
 * remover call their listeners after the update, telling whether anything changed. PLYEventFacts
 * carries the ids an event reports, and the display handlers turn them into screen, placement, A/B
 * test and campaign records.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.internal.StorageJson
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * What an event tells the user data about the presentation it concerns. Vendor ids are the app's
 * own names, internal ids the backend's.
 */
@Serializable
data class PLYEventFacts(
    val eventName: String,
    val abTestId: String? = null,
    val internalAbTestId: String? = null,
    val abTestVariantId: String? = null,
    val internalAbTestVariantId: String? = null,
    val campaignId: String? = null,
    val internalCampaignId: String? = null,
    val placementId: String? = null,
    val internalPlacementId: String? = null,
    val displayedPresentation: String? = null,
    val internalPresentationId: String? = null,
    val audienceId: String? = null,
    val internalAudienceId: String? = null,
)

/**
 * The kinds of attribute value; setUserAttribute passes value.type() to the listener.
 */
enum class PLYUserAttributeType {
    STRING, BOOLEAN, INT, FLOAT, DATE, INSTANT, STRING_ARRAY, INT_ARRAY, FLOAT_ARRAY, BOOLEAN_ARRAY
}

/**
 * The user's attributes and what was shown to them, kept in user_data.json: loaded on first use,
 * saved after each change.
 */
internal object PLYUserDataStorage {
    val folder: File get() = StorageJson.folder

    /**
     * Volatile so that other threads see a replaced PLYUserData. The display handlers change its
     * maps in place rather than replacing it.
     */
    @Volatile
    var userData = PLYUserData()

    /**
     * The arguments are key, type, value, and whether no equal attribute was stored before.
     */
    var onUserAttributeSet: ((String, PLYUserAttributeType, Any?, Boolean) -> Unit)? = null
    /**
     * The arguments are key, and whether an attribute with that key existed before the removal.
     */
    var onUserAttributeRemoved: ((String, Boolean) -> Unit)? = null

    @Volatile
    private var configured = false
    private val lock = Mutex()

    /**
     * Read from session storage at each use, and 0 when no provider is wired.
     */
    private val appSessions get() = StorageComponents.sessionStorageProvider?.invoke()?.numberOfAppSessions ?: 0

    /**
     * True once a context is given; the first call loads the file.
     */
    suspend fun ensureConfigured(): Boolean {
        // The flag is set before loading, so a second call made during the load sees true and does
        // not load again. Without a context the flag stays false.
        if (!configured && PortHolder.context != null) {
            configured = true
            loadUserData()
        }
        return configured
    }

    /**
     * A/B tests were once kept in each placement; they move to userData.abTests.
     */
    suspend fun migrateAbTests() {
        var migrated = false
        // Each placement's tests go into abTests keyed by vendor id. putIfAbsent keeps a test
        // already there, so on a duplicate id the first placement visited wins.
        userData.placements.entries.filter { it.value.abTests.isNotEmpty() }.forEach { entry ->
            entry.value.abTests.forEach { userData.abTests.putIfAbsent(it.vendorId, it) }
            entry.setValue(entry.value.copy(abTests = emptyList()))
            migrated = true
        }
        // Saves only when some placement held tests. Unlike update, this takes no lock and does
        // not call ensureConfigured.
        if (migrated) save()
    }

    /**
     * The mutex lets only one change run at a time. Without a context the block never runs and
     * nothing is saved.
     */
    private suspend fun update(block: (PLYUserData) -> PLYUserData) = lock.withLock {
        if (!ensureConfigured()) return@withLock
        // The block may change data in place or return a copy; either way its result replaces
        // userData before the save.
        userData = block(userData)
        save()
    }

    suspend fun onPresentationDisplayed(facts: PLYEventFacts, currentDate: String) = update { data ->
        data.apply {
            // An existing record is updated, otherwise a new one is made; placements and A/B tests
            // follow the same pattern. Example: the first display of screen S creates its record,
            // the second updates it.
            facts.displayedPresentation?.let { id ->
                screens[id] = screens[id]?.let { PLYScreenEntity.updatedScreenEntityFromEvent(it, facts, currentDate, appSessions) }
                    ?: PLYScreenEntity.newScreenEntityFromEvent(facts, currentDate, appSessions)
            }
            facts.placementId?.let { id ->
                placements[id] = placements[id]?.let { PLYPlacementEntity.updatedPlacementEntityFromEvent(it, facts, currentDate) }
                    ?: PLYPlacementEntity.newPlacementEntityFromEvent(facts, currentDate)
            }
            // Keyed by the vendor abTestId, so facts without one leave abTests unchanged.
            facts.abTestId?.let { id ->
                abTests[id] = abTests[id]?.let { PLYABTestEntity.updateABTest(it, facts, currentDate) }
                    ?: PLYABTestEntity.newAbTest(facts, currentDate)
            }
        }
    }

    suspend fun onCampaignDisplayed(facts: PLYEventFacts, currentDate: String) = update { data ->
        data.apply {
            // The current app session count is passed along with the date, both for new records
            // and updated ones.
            facts.campaignId?.let { id ->
                campaigns[id] = campaigns[id]?.let { PLYCampaignEntity.updatedCampaignEntityFromEvent(it, facts, currentDate, appSessions) }
                    ?: PLYCampaignEntity.newCampaignEntityFromEvent(facts, currentDate, appSessions)
            }
        }
    }

    /**
     * Only screens and placements already displayed are updated.
     */
    suspend fun onPresentationClosed(facts: PLYEventFacts, currentDate: String) = update { data ->
        data.apply {
            // Unlike onPresentationDisplayed, no record is created, so closing something never
            // displayed records nothing.
            facts.displayedPresentation?.let { id ->
                screens[id]?.let { screens[id] = PLYScreenEntity.updatedScreenEntityFromEvent(it, facts, currentDate, appSessions) }
            }
            facts.placementId?.let { id ->
                placements[id]?.let { placements[id] = PLYPlacementEntity.updatedPlacementEntityFromEvent(it, facts, currentDate) }
            }
        }
    }

    /**
     * Reads the in-memory copy without the lock. Before the first load, that copy is an empty
     * PLYUserData.
     */
    fun getCampaignEntity(id: String): PLYCampaignEntity? = userData.campaigns[id]

    fun getUserAttributes(): List<PLYUserAttribute> = userData.userAttributes

    suspend fun setUserAttribute(attribute: PLYUserAttribute) {
        // Computed before the update: true unless an attribute equal to this one is already
        // stored.
        val changed = userData.userAttributes.none { it == attribute }
        // Every attribute with the same key is dropped and the new one appended, so that key
        // appears once and a replaced attribute moves to the end.
        update { it.copy(userAttributes = it.userAttributes.filter { old -> old.key != attribute.key } + attribute) }
        // Runs even when update skipped the change for lack of a context.
        onUserAttributeSet?.invoke(attribute.key, attribute.value.type(), attribute.value.value(), changed)
    }

    suspend fun removeUserAttribute(key: String) {
        // Checked before the update, so it reports the state before removal.
        val existed = userData.userAttributes.any { it.key == key }
        update { it.copy(userAttributes = it.userAttributes.filter { old -> old.key != key }) }
        onUserAttributeRemoved?.invoke(key, existed)
    }

    /**
     * Analytics clears the optional attributes and the display records; campaigns clear the
     * campaign records.
     */
    suspend fun clearForPrivacy(analytics: Boolean, campaigns: Boolean) = update { data ->
        data.copy(
            userAttributes = if (analytics) data.userAttributes.filter { it.processingLegalBasis == PLYDataProcessingLegalBasis.ESSENTIAL } else data.userAttributes,
            screens = if (analytics) mutableMapOf() else data.screens,
            placements = if (analytics) mutableMapOf() else data.placements,
            abTests = if (analytics) mutableMapOf() else data.abTests,
            campaigns = if (campaigns) mutableMapOf() else data.campaigns,
        )
    }

    /**
     * The next start loads the file again.
     */
    fun close() {
        // The in-memory data is reset to empty. The next update, once a context exists, loads the
        // file again before applying its change.
        configured = false
        userData = PLYUserData()
    }
}
