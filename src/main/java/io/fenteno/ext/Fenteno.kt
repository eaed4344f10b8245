package io.fenteno.ext

import android.app.Activity
import android.content.Context
import android.view.View
import io.fenteno.common.fentenoScope
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.storage.userData.PLYUserAttribute
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserDataStorage
import java.util.Locale
import kotlinx.coroutines.launch

enum class PLYDataProcessingLegalBasis { ESSENTIAL, OPTIONAL }

/**
 * What the user may withdraw consent from.
 */
enum class PLYDataProcessingPurpose { ANALYTICS, CAMPAIGNS }

/**
 * A screen of the app's own, shown in place of a CLIENT step of a flow.
 */
interface PLYCustomScreen {
    val view: View
}

/**
 * Decides whether a presentation opened by a deeplink is shown: nothing is displayed until
 * proceed is called. CLIENT steps of a flow ask it for the app's own screen.
 */
interface PLYUIHandler {
    fun onPresentation(presentation: PLYPresentationBase.Loaded, proceed: () -> Unit)

    fun onCustomScreen(presentation: PLYPresentationBase.Loaded): PLYCustomScreen? = null
}

/**
 * changed is false when the attribute already held that value; existed is false when there was no
 * attribute to remove.
 */
interface PLYUserAttributeListener {
    fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any?, changed: Boolean)

    fun onUserAttributeRemoved(key: String, existed: Boolean)
}

/**
 * The SDK's entry point. start() must come first; configuration runs once an activity is visible.
 */
object Fenteno {
    var apiKey: String? = null
        private set

    /**
     * The backend's base URL, given at start.
     */
    internal var apiUrl: String = ""
        private set

    var language: Locale? = null

    /**
     * Deeplinks other than previews and campaign events wait until this is true.
     */
    var allowDeeplink: Boolean = false
        set(value) {
            field = value
            PLYDeeplinkManager.openDeepLinks()
        }

    var allowCampaigns: Boolean = true
        set(value) {
            field = value
            PLYDeeplinkManager.openDeepLinks()
        }

    var automaticDeeplinkHandling: Boolean = true
    var uiHandler: PLYUIHandler? = null
    var userAttributeListener: PLYUserAttributeListener? = null

    /**
     * Hears every event the SDK raises, on the main thread.
     */
    var eventListener: ((PLYEvent) -> Unit)? = null

    /**
     * Hears the purchase, restore and synchronization states.
     */
    var purchaseListener: ((State) -> Unit)? = null

    val products: List<PLYProduct> get() = PLYManager.products

    fun start(context: Context, apiKey: String, apiUrl: String, callback: ((PLYError?) -> Unit)? = null) {
        this.apiKey = apiKey
        this.apiUrl = apiUrl
        if (PLYLogger.loggers.isEmpty()) PLYLogger.loggers.add(PLYLogger.logcat)
        // The SDK keeps its first context, and registers for its activities once.
        if (!PLYManager.isInitialized()) {
            PLYManager.setContext(context.applicationContext)
            PLYSessionManager.register()
        }
        PLYManager.configurationManager.setCallback(callback)
        fentenoScope.launch { PLYManager.init() }
    }

    fun close() = PLYManager.close()

    suspend fun fetchPresentation(
        request: PLYPresentationRequest,
        displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
    ): PLYPresentationBase.Loaded = fetchAsyncPresentationInternal(request, displayMode)

    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer? = null) = PLYManager.purchase(activity, plan, offer)

    fun restorePurchases() = PLYManager.restorePurchases(false)

    fun synchronizePurchases() = PLYManager.synchronizePurchases()

    suspend fun getActiveSubscriptions(invalidateCache: Boolean = false) = PLYManager.getActiveSubscriptions(invalidateCache)

    suspend fun getExpiredSubscriptions(invalidateCache: Boolean = false) = PLYManager.getExpiredSubscriptions(invalidateCache)

    suspend fun setUserAttribute(attribute: PLYUserAttribute) = PLYUserDataStorage.setUserAttribute(attribute)

    suspend fun removeUserAttribute(key: String) = PLYUserDataStorage.removeUserAttribute(key)

    /**
     * Stops what the purposes cover and clears the data kept for them.
     */
    suspend fun revokeDataProcessingConsent(purposes: Set<PLYDataProcessingPurpose>) =
        PLYManager.privacyManager.revokeConsent(purposes)
}
