package io.fenteno.managers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import io.fenteno.billing.web_checkout.WebCheckoutManager
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.resetActionChainLock
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.internal.contracts.BillingHostPort
import io.fenteno.internal.contracts.LoggerPort
import io.fenteno.internal.contracts.NetworkConfigurationPort
import io.fenteno.internal.contracts.NetworkContextPort
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.contracts.StorageDependenciesPort
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.AnalyticsInterceptor
import io.fenteno.network.DebugInterceptor
import io.fenteno.network.NetworkInterceptor
import io.fenteno.network.NetworkLimitationInterceptor
import io.fenteno.network.NetworkService
import io.fenteno.network.PLYApiRepository
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.PLYPaywallRepository
import io.fenteno.network.PaywallService
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import java.util.Locale
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * The object keeps the Context for the life of the process, which is why the lint warning is
 * suppressed.
 */
@SuppressLint("StaticFieldLeak")
internal object PLYManager: PLYCoroutineScope {
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope.
     */
    override val job: CompletableJob = SupervisorJob()

    private var _context: Context? = null

    val storage: PLYStorage by lazy { PLYStorage(getSafeContext()) }
    internal val privacyManager: PLYPrivacyManager by lazy { PLYPrivacyManager(userDataStorage = PLYUserDataStorage) }

    @Volatile
    var configuration = PLYConfiguration()
    @Volatile
    var products: List<PLYProduct> = emptyList()

    internal val networkContext: NetworkContextPort = PLYManagerNetworkContextAdapter
    val billingHost: BillingHostPort = PLYManagerBillingHostAdapter
    internal val storageDependencies: StorageDependenciesPort = PLYManagerStorageDependenciesAdapter
    val loggerPort: LoggerPort = PLYManagerLoggerPortAdapter
    val networkConfiguration: NetworkConfigurationPort = PLYNetworkConfigurationAdapter

    internal val networkInterceptor: NetworkInterceptor by lazy {
        NetworkInterceptor(
            context = getSafeContext(),
            storageFacade = storage,
        )
    }
    internal val analyticsInterceptor: AnalyticsInterceptor by lazy {
        AnalyticsInterceptor(storageFacade = storage)
    }
    internal val networkLimitationInterceptor: NetworkLimitationInterceptor by lazy {
        NetworkLimitationInterceptor()
    }
    internal val debugInterceptor: DebugInterceptor by lazy {
        DebugInterceptor()
    }
    /**
     * Building either service calls requireContext(), so touching networkService or paywallService
     * before setContext throws IllegalStateException.
     */
    internal val networkService: NetworkService by lazy {
        NetworkService(
            networkInterceptor = networkInterceptor,
            analyticsInterceptor = analyticsInterceptor,
            networkLimitationInterceptor = networkLimitationInterceptor,
            floconInterceptor = debugInterceptor.floconInterceptor(),
            chuckerInterceptor = debugInterceptor.chuckerInterceptor(requireContext()),
            json = PLYJsonProvider.json,
        )
    }
    internal val paywallService: PaywallService by lazy {
        PaywallService(
            networkInterceptor = networkInterceptor,
            analyticsInterceptor = analyticsInterceptor,
            networkLimitationInterceptor = networkLimitationInterceptor,
            floconInterceptor = debugInterceptor.floconInterceptor(),
            chuckerInterceptor = debugInterceptor.chuckerInterceptor(requireContext()),
            json = PLYJsonProvider.json,
        )
    }
    internal val apiService by lazy { PLYApiRepository(networkService) }
    internal val paywallRepository by lazy { PLYPaywallRepository(paywallService) }
    internal val configurationManager by lazy { PLYConfigurationManager(storage, apiService) }
    internal val webCheckoutManager by lazy { WebCheckoutManager(apiService) }

    internal fun setContext(context: Context) {
        // Only the first context is kept. Later calls are ignored, so the port holder and storage
        // callbacks are wired exactly once.
        if (_context == null) {
            _context = context
            wirePortHolder()
        }
    }

    /**
     * This reads getSafeContext(), so it must run after _context is assigned, or
     * PortHolder.context stays null.
     */
    internal fun wirePortHolder() {
        PortHolder.loggerPort = loggerPort
        PortHolder.networkConfiguration = networkConfiguration
        PortHolder.storageDependencies = storageDependencies
        PortHolder.context = getSafeContext()
        wireStorageComponents()
    }

    // Wire reverse-ref callbacks into StorageComponents.
    internal fun wireStorageComponents() {
        StorageComponents.subscriptionsReshaper = SubscriptionsReshaperFunction()
        StorageComponents.planResolver = PlanResolverFunction()
        // These are providers rather than values, so the session storage and the lazy storage are
        // resolved on each call rather than created while wiring.
        StorageComponents.sessionStorageProvider = {
            PLYSessionManager.sessionStorage
        }
        StorageComponents.sharedStorageProvider = {
            storage
        }
        // Forward user-attribute changes to the Fenteno user attribute listener.
        PLYUserDataStorage.onUserAttributeSet = { key, type, value, status ->
            Fenteno.userAttributeListener?.onUserAttributeSet(key, type, value, status)
        }
        PLYUserDataStorage.onUserAttributeRemoved = { key, status ->
            Fenteno.userAttributeListener?.onUserAttributeRemoved(key, status)
        }
    }

    internal fun getLanguage(): Locale {
        // The language is resolved each time it is needed from the singleton.
        return Fenteno.language ?: Locale.getDefault()
    }

    fun close() {
        // close does not clear _context, so isInitialized() stays true afterwards and a second
        // close runs every step again.
        if(!isInitialized()) {
            return
        }
        resetActionChainLock()
        PLYSessionManager.sdkStarted = false
        PLYStoreManager.close()
        PLYUserManager.close()
        PLYUserDataStorage.close()
        // After this, log calls have no logger to reach until loggers are added back.
        PLYLogger.loggers.clear()
        products = emptyList()
        PresentationRegistry.clear()
        configurationManager.cancel()
    }

    /**
     * This means only that a context was given, not that configuration has finished. Use
     * isConfigured() for that.
     */
    fun isInitialized(): Boolean {
        return getSafeContext() !== null
    }

    fun isConfigured(): Boolean {
        return configurationManager.isConfigured()
    }

    internal suspend fun <T> network(
        duration: ((ms: Long) -> Unit)? = null,
        call: suspend CoroutineScope.() -> Response<T>
    ): Response<T> {
        // The whole call, including the optional duration callback, runs on the IO dispatcher, so
        // the callback must not touch UI state.
        return withContext(Dispatchers.IO) {
            val res: Response<T>
            val elapsed = measureTimeMillis {
                // Assigning the outer val inside the lambda compiles only because
                // measureTimeMillis is inline and runs its block exactly once. The measured time
                // covers only the call, not the dispatcher switch.
                res = call()
            }

            duration?.invoke(elapsed)
            res
        }
    }

    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer? = null) {
        // Retrieve the product that holds this plan
        val product = productForPlan(plan)

        // The failure is reported both as an event and as a store state, so listeners on either
        // side see it.
        if(product == null) {
            PLYEventManager.newEvent(
                PLYEvent.InAppPurchaseFailed(
                    PLYError.ProductNotFound,
                    plan.vendorId,
                    offer?.vendorId,
                    PLYSessionManager.lastPurchasedActionPresentation
                )
            )
            PLYStoreManager.updateState(State.PurchaseFailed.apply { error = PLYError.ProductNotFound })
        } else {
            PLYStoreManager.purchase(activity, plan, product, offer)
        }
    }

    internal fun productForPlan(plan: PLYPlan): PLYProduct? {
        // Plans are matched by store_product_id, and the first product in list order that holds a
        // match wins.
        return products.find { product -> product.plans.any { it.store_product_id == plan.store_product_id } }
    }

    fun restorePurchases(isSilent: Boolean) {
        PLYStoreManager.restorePurchases(isSilent)
    }

    fun synchronizePurchases() {
        PLYStoreManager.synchronizePurchases(false, null)
    }

    suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData> {
        if(!isInitialized()) {
            return emptyList()
        }

        if(subscriptionCalledRecently()) {
            return PLYUserSubscriptionsStorage.activeSubscriptions
        }

        val response = network {
            apiService.getInternalPurchases()
        }

        return transformToSubscriptionsData(response)
    }

    private suspend fun transformToSubscriptionsData(response: Response<PLYPurchaseResponse>): List<PLYSubscriptionData> {
        if (response.isSuccessful) {
            // A successful response with no body is treated as an empty response, which clears the
            // stored active subscriptions.
            val data = response.body() ?: PLYPurchaseResponse()

            val subscriptionsData = data.toSubscriptionData()

            PLYUserSubscriptionsStorage.activeSubscriptions = subscriptionsData
            return subscriptionsData
        } else {
            // The 521 limit response returns the stored active list instead of failing. Any other
            // error code is thrown as PLYError.Network.
            if (response.code() == 521) {
                // too many calls to userSubscriptions, the response was cached manually.
                PLYLogger.i("You are calling userSubscriptions() too many times, response was cached")
                return PLYUserSubscriptionsStorage.activeSubscriptions
            } else {
                val message = response.errorBody()?.string()
                PLYLogger.e("Error fetching subscriptions from server : ${response.code()} $message")
                throw PLYError.Network(response.code(), message, null)
            }
        }
    }

    /**
     * Retrieves the current user's active subscriptions from cache or from network if the cache has expired.
     * 
     * This method returns the user's active subscriptions, using cached data when available and valid,
     * or fetching fresh data from the server when the cache TTL has expired or when explicitly requested.
     * If fetching fails, the cached subscriptions are returned; a cancelled caller gets its cancellation.
     * 
     * @param invalidateCache If true, forces a network call to fetch fresh subscription data even if cached data is valid
     * @return List of PLYSubscriptionData representing the user's current active subscriptions
     */
    suspend fun getActiveSubscriptions(invalidateCache: Boolean = false): List<PLYSubscriptionData> {
        return try {
            val lastCallSubscription = storage.lastCallSubscription
                ?.let { DateUtils.toEpoch(it) }
                ?.let { DateUtils.intervalInSecondsSinceNow(it) }
            // The elapsed seconds are compared to the TTL, and a missing timestamp forces a fetch.
            // With a TTL of 300, a call 120 s ago reuses the stored list and one 300 s ago
            // refetches.
            if (invalidateCache || lastCallSubscription == null || lastCallSubscription >= configuration.userSubscriptionsCacheTTL) {
                fetchRemoteSubscriptions()
            }
            PLYUserSubscriptionsStorage.activeSubscriptions
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.e("Unable to retrieve user's active subscriptions due to ${e.message}", e)
            PLYLogger.d("Returning user's active subscriptions from cache")
            PLYUserSubscriptionsStorage.activeSubscriptions
        }
    }

    /**
     * Retrieves the current user's expired subscriptions from cache or from network if the cache has expired.
     * 
     * This method returns the user's expired subscriptions, using cached data when available and valid,
     * or fetching fresh data from the server when the cache TTL has expired or when explicitly requested.
     * If fetching fails, the cached subscriptions are returned; a cancelled caller gets its cancellation.
     * 
     * @param invalidateCache If true, forces a network call to fetch fresh subscription data even if cached data is valid
     * @return List of PLYSubscriptionData representing the user's expired subscriptions
     */
    suspend fun getExpiredSubscriptions(invalidateCache: Boolean = false): List<PLYSubscriptionData> {
        return try {
            val lastCallSubscription = storage.lastCallSubscription
                ?.let { DateUtils.toEpoch(it) }
                ?.let { DateUtils.intervalInSecondsSinceNow(it) }
            if (invalidateCache || lastCallSubscription == null || lastCallSubscription >= configuration.userSubscriptionsCacheTTL) {
                fetchRemoteSubscriptions()
            }
            PLYUserSubscriptionsStorage.expiredSubscriptions
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.e("Unable to retrieve user's expired subscriptions due to ${e.message}", e)
            PLYLogger.d("Returning user's expired subscriptions from cache")
            PLYUserSubscriptionsStorage.expiredSubscriptions
        }
    }

    /**
     * Fetches ONLY user subscriptions (active and expired) from the remote API.
     * 
     * This method is called by the subscription retrieval methods when cache data is unavailable
     * or has expired. It fetches subscription data from the network and processes it into
     * both active and expired subscription collections for local storage.
     * 
     * The method respects a 60-second rate limit to prevent excessive API calls and handles
     * various network error scenarios appropriately.
     * 
     * @throws PLYError.Network if the server returns an unsuccessful response
     */
    suspend fun fetchRemoteSubscriptions() {
        if(!isInitialized()) {
            return
        }

        // Within 60 seconds of the last subscriptions call this returns without any request, so
        // getActiveSubscriptions(invalidateCache = true) can still return the stored lists
        // unchanged.
        if(subscriptionCalledRecently()) {
            return
        }

        PLYLogger.i("Fetching user subscriptions (active and expired) from server")

        val response = network {
            apiService.getInternalPurchases()
        }

        val data = if(response.isSuccessful) {
            response.body() ?: PLYPurchaseResponse()
        } else {
            // A 521 means the server is limiting calls. The stored lists are left untouched and
            // nothing is thrown, so callers fall back to what is already stored.
            if (response.code() == 521) {
                // too many calls to userSubscriptions, the response was cached manually.
                PLYLogger.i("You are calling userSubscriptions() too many times, response was cached")
                return
            } else {
                val message = response.errorBody()?.string()
                PLYLogger.e("Error fetching subscriptions from server : ${response.code()} $message")
                throw PLYError.Network(response.code(), message, null)
            }
        }

        PLYLogger.d("Retrieved ${data.subscriptions.size} active subscriptions and ${data.expiredSubscriptions.size} expired subscriptions")

        val subscriptionsData = data.toSubscriptionData()
        val expiredSubscriptionsData = data.toExpiredSubscriptionData()

        // Both lists are replaced together and only after a successful response, so a failure
        // never leaves one list fresh and the other stale.
        PLYUserSubscriptionsStorage.activeSubscriptions = subscriptionsData
        PLYUserSubscriptionsStorage.expiredSubscriptions = expiredSubscriptionsData

        PLYLogger.i("Remote user subscriptions (active and expired) processed and saved successfully")
    }

    /**
     * A missing stored timestamp becomes Long.MAX_VALUE, so a first call never counts as recent.
     * For example, a last call 45 s ago gives true and one 60 s ago gives false.
     */
    internal fun subscriptionCalledRecently(): Boolean {
        val lastCallSubscription = storage.lastCallSubscription
            ?.let { DateUtils.toEpoch(it) }
            ?.let { DateUtils.intervalInSecondsSinceNow(it) }
            ?: Long.MAX_VALUE

        return lastCallSubscription < 60
    }

    internal fun resetNetwork() {
        networkService.reset()
        PLYEventManager.reset()
    }

    internal val isLandscapeMode: Boolean
        get() {
            // Returns false when no context is set.
            return getSafeContext()?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
        }

    fun getSafeContext(): Context? {
        return _context
    }

    fun requireContext(): Context {
        return getSafeContext() ?: throw IllegalStateException("Context is not provided")
    }

    /**
     * The callback is set before configure runs, so configure can report its result through it.
     */
    suspend fun configure(initialized: ((PLYError?)->Unit)? = null) {
        configurationManager.setCallback(initialized)
        configurationManager.configure()
    }

    internal suspend fun configure(): Boolean {
        return configurationManager.configure()
    }

    suspend fun init() {
        configurationManager.init()
    }

    fun waitingToConfigure(): Boolean = configurationManager.waitingToConfigure

    fun startConfiguration() = configurationManager.startConfiguration()

    /**
     * This is read once when the object is created and does not follow later changes to the
     * default locale, unlike getLanguage().
     */
    internal var locale:Locale = Locale.getDefault()
}
