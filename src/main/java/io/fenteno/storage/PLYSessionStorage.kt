/*
 * Keeps session counters and subscription flags in their own shared preferences file, separate
 * from PLYStorage. Writes to the four built-in attributes pass through the analytics privacy gate.
 * Subscription, eligibility and debug flags are written regardless of it. Without a context, every
 * getter returns its default and every write is dropped.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.models.privacy.BuiltInAttribute

/**
 * The session attributes, kept in their own preferences. The built-in ones are not written while
 * analytics consent is withdrawn.
 */
internal class PLYSessionStorage(
    context: Context?,
    private val privacyGates: PrivacyGates,
    private val storage: PLYStorage,
) {
    /**
     * Opened once at construction. A null context leaves it null, so every read returns its
     * default and every write does nothing.
     */
    private val preferences = context?.getSharedPreferences("io.fenteno.preferences.session", Context.MODE_PRIVATE)

    private fun edit(action: SharedPreferences.Editor.() -> Unit) {
        preferences?.edit(action = action)
    }

    /**
     * The gate is checked at each write, so a withdrawal takes effect on the next set. Values
     * written earlier stay until clearForPrivacy removes them.
     */
    private fun editBuiltIn(action: SharedPreferences.Editor.() -> Unit) {
        if (!privacyGates.disallowAnalytics()) edit(action)
    }

    var currentSessionAt: String?
        get() = preferences?.getString(BuiltInAttribute.CURRENT_SESSION_AT.key, null)
        set(value) = editBuiltIn { putString(BuiltInAttribute.CURRENT_SESSION_AT.key, value) }

    var lastAppSessionAt: String?
        get() = preferences?.getString(BuiltInAttribute.LAST_APP_SESSION_AT.key, null)
        set(value) = editBuiltIn { putString(BuiltInAttribute.LAST_APP_SESSION_AT.key, value) }

    /**
     * Reads 0 until a session count has been stored.
     */
    var numberOfAppSessions: Int
        get() = preferences?.getInt(BuiltInAttribute.NUMBER_OF_APP_SESSIONS.key, 0) ?: 0
        set(value) = editBuiltIn { putInt(BuiltInAttribute.NUMBER_OF_APP_SESSIONS.key, value) }

    /**
     * The day of the first session counts as one.
     */
    var consecutiveDaysOpened: Int
        get() = preferences?.getInt(BuiltInAttribute.CONSECUTIVE_DAYS_OPENED.key, 1) ?: 1
        set(value) = editBuiltIn { putInt(BuiltInAttribute.CONSECUTIVE_DAYS_OPENED.key, value) }

    /**
     * Written through edit, not editBuiltIn, so the privacy gate does not apply here or to the
     * flags below.
     */
    var hasExpiredSubscription: Boolean
        get() = preferences?.getBoolean(HAS_EXPIRED_SUBSCRIPTION, false) ?: false
        set(value) = edit { putBoolean(HAS_EXPIRED_SUBSCRIPTION, value) }

    var hasNonConsumable: Boolean
        get() = preferences?.getBoolean(HAS_NON_CONSUMABLE, false) ?: false
        set(value) = edit { putBoolean(HAS_NON_CONSUMABLE, value) }

    var debugModeEnabled: Boolean
        get() = preferences?.getBoolean("debugModeEnabled", false) ?: false
        set(value) = edit { putBoolean("debugModeEnabled", value) }

    /**
     * Stored as a string set, so duplicates collapse and order is lost: setting [a, a, b] reads
     * back as a and b in any order.
     */
    var offerEligiblePlans: List<String>
        get() = preferences?.getStringSet(OFFER_ELIGIBLE_PLANS, null)?.toList().orEmpty()
        set(value) = edit { putStringSet(OFFER_ELIGIBLE_PLANS, value.toSet()) }

    var offerEligibleProducts: List<String>
        get() = preferences?.getStringSet(OFFER_ELIGIBLE_PRODUCTS, null)?.toList().orEmpty()
        set(value) = edit { putStringSet(OFFER_ELIGIBLE_PRODUCTS, value.toSet()) }

    /**
     * The built-in attributes that are set, as sent with events.
     */
    fun toMap(): Map<String, String> {
        // Reads every stored value, then keeps only the keys of built-in attributes, each
        // converted with toString.
        val stored = preferences?.all.orEmpty()
        // Unset attributes are left out rather than defaulted. Example: with only
        // numberOfAppSessions 3 stored, the map is numberOfAppSessions to "3", with no
        // consecutiveDaysOpened.
        return BuiltInAttribute.entries.mapNotNull { attribute -> stored[attribute.key]?.let { attribute.key to it.toString() } }.toMap()
    }

    fun clearSubscriptionsStorage() {
        edit {
            remove(HAS_EXPIRED_SUBSCRIPTION)
            remove(HAS_NON_CONSUMABLE)
        }
        // Also clears the user_purchases timestamp kept in the shared PLYStorage.
        storage.lastCallSubscription = null
    }

    fun clearEligibilityStorage() = edit {
        remove(OFFER_ELIGIBLE_PLANS)
        remove(OFFER_ELIGIBLE_PRODUCTS)
    }

    /**
     * Tells a stored false apart from a value never written; the getter returns false for both.
     */
    fun hasExpiredSubscriptionsAlreadySet(): Boolean = preferences?.contains(HAS_EXPIRED_SUBSCRIPTION) == true

    /**
     * Removes every key in this file, built-in attributes and flags alike. PLYStorage is left
     * untouched.
     */
    fun clearAll() = edit { clear() }

    /**
     * Uses edit, not editBuiltIn, so removals go through even while analytics is disallowed.
     */
    fun clearForPrivacy(list: List<BuiltInAttribute>) = edit { list.forEach { remove(it.key) } }

    private companion object {
        const val HAS_EXPIRED_SUBSCRIPTION = "hasExpiredSubscription"
        const val HAS_NON_CONSUMABLE = "hasNonConsumable"
        const val OFFER_ELIGIBLE_PLANS = "offerEligiblePlans"
        const val OFFER_ELIGIBLE_PRODUCTS = "offerEligibleProducts"
    }
}
