/*
 * Tracks app sessions and visibility for the SDK. It listens to process lifecycle and per-activity
 * callbacks so that SDK configuration starts once the app is visible, and so that a new session
 * begins after at least thirty minutes in background. Session counters and dates are kept in a
 * lazily built storage object, with dates stored as ISO 8601 strings. startNewSession bumps the
 * session count, moves the current session date into the last one, updates the consecutive-day
 * streak, clears triggered events and emits an app-started event. Activity callbacks run only
 * after register is called with an Application context.
 */
package io.fenteno.managers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.PLYSessionStorage
import io.fenteno.views.flows.PLYFlowManager
import java.util.Date
import java.util.UUID
import kotlin.math.max

object PLYSessionManager : DefaultLifecycleObserver {
    var sessionStartDate: Date? = null
    var sdkStartDuration: Long? = null
    var sdkStartError: String? = null

    var displayedStartedAt: Date? = null

    var lastDisplayedPresentation: PLYPresentationBase.Loaded? = null
    var lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null

    internal var sdkStarted: Boolean = false

    /**
     * Count of activities started but not yet stopped. It is clamped at zero in activityStopped
     * and read by isApplicationVisible.
     */
    private var numberOfRunningActivities = 0

    var sessionId: UUID? = null

    /**
     * Built on first access, so PLYManager's context and storage must be ready before any
     * persisted property below is read or written.
     */
    internal val sessionStorage by lazy {
        PLYSessionStorage(
            PLYManager.getSafeContext(),
            PLYManager.storageDependencies.privacyGates,
            PLYManager.storage
        )
    }

    /**
     * current session start
     */
    var currentSessionAt: Date?
        get() {
            // Null when no session start has been stored yet; otherwise the stored ISO 8601 string
            // is parsed back into a Date.
            return sessionStorage.currentSessionAt?.let { DateUtils.toDate(it) }
        }
        set(value) {
            sessionStorage.currentSessionAt = value?.let { DateUtils.toISO8601(it) }
        }

    /**
     * last session start
     */
    var lastAppSessionAt: Date?
        get() = sessionStorage.lastAppSessionAt?.let { DateUtils.toDate(it) }
        set(value) {
            sessionStorage.lastAppSessionAt = value?.let { DateUtils.toISO8601(it) }
        }

    /**
     * Number of app sessions opened by the user
     */
    var numberOfAppSessions: Int
        get() = sessionStorage.numberOfAppSessions
        set(value) {
            sessionStorage.numberOfAppSessions = value
        }

    /**
     * Store country code associated to the user
     */
    var storeCountryCode: String? = null

    /**
     * Number of consecutive opening
     */
    var consecutiveDaysOpened: Int
        get() {
            return sessionStorage.consecutiveDaysOpened
        }
        set(value) {
            sessionStorage.consecutiveDaysOpened = value
        }

    /**
     * If the user purchased a subscription which is currently expired
     */
    var hasExpiredSubscription: Boolean
        get() = sessionStorage.hasExpiredSubscription
        set(value) {
            sessionStorage.hasExpiredSubscription = value
        }

    /**
     * If the user has purchased a non-consumable product
     */
    var hasNonConsumable: Boolean
        get() = sessionStorage.hasNonConsumable
        set(value) {
            sessionStorage.hasNonConsumable = value
        }

    var debugModeEnabled: Boolean
        get() = sessionStorage.debugModeEnabled
        set(value) {
            sessionStorage.debugModeEnabled = value
        }


    /**
     * Set on each process onStop and cleared only when onStart opens a new session. After a
     * shorter absence it stays set until the next onStop overwrites it.
     */
    private var backgroundStartedAt: Date? = null


    /**
     * Posted to the main looper because lifecycle observers are added on the main thread, so the
     * first access to this object may come from any thread.
     */
    init {
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    internal val activityLifecycleCallback: Application.ActivityLifecycleCallbacks =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            // Both this callback and onActivityStarted call startSDK. The guard inside startSDK
            // decides whether each call does anything.
            override fun onActivityPreStarted(activity: Activity) {
                super.onActivityPreStarted(activity)
                startSDK()
            }

            override fun onActivityStarted(activity: Activity) {
                activityStarted()
                startSDK()
            }

            override fun onActivityResumed(activity: Activity) {
                // Deeplinks are checked on every resume, not only on create.
                interceptDeeplink(activity)
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                activityStopped()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        }

    internal fun startSDK() {
        // Configuration starts only when the manager is initialized, still waiting to configure,
        // and the SDK has not been marked as started.
        if (PLYManager.isInitialized() && PLYManager.waitingToConfigure() && !sdkStarted) {
            PLYLogger.d("Application is visible, starting SDK")
            PLYManager.startConfiguration()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
        backgroundStartedAt = Date()
    }

    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        startSDK()
        backgroundStartedAt?.let {
            val secondsElapsed = DateUtils.intervalInSecondsSinceNow(it.time)
            // 30 * 60 is 1800 seconds. A stop lasting 1,860 seconds opens a new session, but one
            // lasting 1,200 seconds does not. The app must also be configured and visible.
            if (secondsElapsed >= 30 * 60 && PLYManager.isConfigured() && isApplicationVisible()) {
                startNewSession()
                backgroundStartedAt = null
            }
        }
    }

    fun startNewSession() {
        val today = Date()
        sessionId = UUID.randomUUID()
        numberOfAppSessions += 1
        // The previous session's start becomes the last session start before currentSessionAt is
        // replaced below.
        lastAppSessionAt = currentSessionAt


        // If the last session was yesterday, a streak of 3 becomes 4. If it was earlier the same
        // day, the streak is unchanged. If it was older, the streak resets to 1. On the first
        // session there is no last date, so the streak is left as stored.
        lastAppSessionAt?.let {
            if (DateUtils.isYesterday(it)) {
                consecutiveDaysOpened += 1
            } else if (!DateUtils.isSameDay(it, today)) {
                // If the application has not been opened for more than a day
                consecutiveDaysOpened = 1
            }
        }

        currentSessionAt = today
        sessionStartDate = today

        // Locks the shared set so that clearing does not race with other code using it. It is
        // cleared before AppStarted so that event-based triggers count fresh for the new session.
        synchronized(PLYEventManager.eventsTriggered) {
            PLYEventManager.eventsTriggered.clear()
        }
        PLYEventManager.newEvent(PLYEvent.AppStarted())
    }

    fun sessionStorageToMap() = sessionStorage.toMap()

    /**
     * Works in two passes. First it collects the public ids of eligible plans across all products.
     * Then, for each id read back from storage, it finds the first product owning that plan and
     * adds that product's id to a set, so that a product with several eligible plans is listed
     * once.
     */
    fun setOfferEligibility() {
        val offerEligiblePlanIds = PLYManager
            .products
            .flatMap { it.plans }
            .filter { it.isEligibleToOffer() }
            .mapNotNull { it.publicId }
        sessionStorage.offerEligiblePlans = offerEligiblePlanIds
        val offerEligibleProductIds: MutableSet<String> = mutableSetOf()
        sessionStorage.offerEligiblePlans.forEach { planId ->
            PLYManager.products.firstOrNull {
                it.plans.any { it.publicId == planId }
            }?.let { product ->
                product.publicId?.let { offerEligibleProductIds.add(it) }
            }
        }
        sessionStorage.offerEligibleProducts = offerEligibleProductIds.toList()
    }

    fun clearStorage() {
        sessionStorage.clearSubscriptionsStorage()
        sessionStorage.clearEligibilityStorage()
    }

    fun clearSubscriptionsStorage() {
        sessionStorage.clearSubscriptionsStorage()
    }

    fun isApplicationVisible(): Boolean {
        // Either signal alone counts as visible: a running activity or a process lifecycle state
        // of at least STARTED.
        return numberOfRunningActivities > 0 ||
                    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
    }

    fun hasExpiredSubscriptionsAlreadySet(): Boolean = sessionStorage.hasExpiredSubscriptionsAlreadySet()

    fun clearAll() {
        sessionStorage.clearAll()
    }

    internal fun clearForPrivacy(list: List<BuiltInAttribute>) =
        sessionStorage.clearForPrivacy(list)

    fun register() {
        val context = PLYManager.getSafeContext()
        // With a non-Application context no activity callbacks are registered, and only the
        // process observer calls startSDK.
        if (context is Application) {
            context.registerActivityLifecycleCallbacks(activityLifecycleCallback)
        }
    }

    fun activityStarted() {
        numberOfRunningActivities++
    }

    fun activityStopped() {
        // Keeps the count from going negative when a stop arrives without a counted start, for
        // example for an activity that started before register ran.
        numberOfRunningActivities = max(0, numberOfRunningActivities - 1)
    }

    fun updateLastPurchasedActionPresentation() {
        // Stays null if nothing has been displayed. Otherwise it copies the displayed presentation
        // with the flow running at this moment.
        lastPurchasedActionPresentation = lastDisplayedPresentation?.copy(
            runningFlow = PLYFlowManager.runningFlow
        )
    }

    fun clearLastPurchasedActionPresentation() {
        lastPurchasedActionPresentation = null
    }

    /**
     * Attempts to intercept a Fenteno deeplink from the activity's launching intent.
     */
    private fun interceptDeeplink(activity: Activity) {

        // Returns without inspecting the intent when automatic deeplink handling is turned off.
        if (!Fenteno.automaticDeeplinkHandling) return

        try {

            val intent = activity.intent ?: return
            val uri = intent.data ?: return

            if (PLYDeeplinkManager.isFentenoUri(uri)) {
                PLYDeeplinkManager.handle(uri, activity)
            }
        } catch (e: Exception) {
            PLYLogger.e("Error intercepting deeplink from activity intent", e)
        }
    }

}
