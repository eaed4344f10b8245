/*
 * Wraps the SDK's backend REST routes as suspend calls made through Retrofit. ApiService declares
 * each route with its headers, path values and bodies. The outer class turns caller arguments into
 * those calls, building an ApiService proxy from networkService.retrofit on every call. Most
 * wrappers return the raw Response so callers check the status and body themselves.
 * getConfiguration is the exception: it stores configuration, products and a server time drift on
 * PLYManager, and it throws PLYError.Network on failure. App-scoped routes take a SHA-1 of
 * Fenteno.apiKey as a path segment, recomputed on each call.
 */
package io.fenteno.network

import io.fenteno.common.StringExtensionsCommon
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYConfigurationResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYLogsBody
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYUserTransferResponse
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.network.dto.PresentationResponseWrapper
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Keeps no state beyond networkService, and it reads Fenteno.apiKey at call time, so a changed key
 * applies to the next request.
 */
internal class PLYApiRepository(private val networkService: NetworkService) {

    interface ApiService {
        @POST("sdk_logs")
        suspend fun sendLogs(
            @Body logsBody: PLYLogsBody
        ): Response<Void>

        @POST("users/transfers")
        suspend fun transfers(): Response<Void>

        @GET("users/is_transferred")
        suspend fun isTransferred(): Response<PLYUserTransferResponse>

        /**
         * Entries in options become extra query parameters, and an empty map adds none.
         */
        @GET("app/{sha1}/presentations/{presentationId}")
        suspend fun getPresentation(
            @Path("sha1") sha1: String,
            @Path("presentationId") presentationId: String,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @QueryMap options: Map<String, String> = emptyMap(),
            @Header("x-display-mode-override") displayModeOverride: String? = null,
        ): Response<PresentationResponseWrapper>

        @GET("app/{sha1}/flows/by_vendor_id/{flowId}")
        suspend fun getPresentationForFlow(
            @Path("sha1") sha1: String,
            @Path("flowId") flowId: String,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header("x-display-mode-override") displayModeOverride: String? = null,
        ): Response<PresentationResponseWrapper>

        /**
         * Path values bind by name, so the parameter order here differs from the segment order in
         * the URL. Positional callers must follow this declared order: flowId, fromStepId,
         * actionId, version.
         */
        @GET("app/{sha1}/flows/by_public_id/{flowId}/versions/{version}/from_step/{fromStepId}/action/{actionId}")
        suspend fun getPresentationForFlowAction(
            @Path("sha1") sha1: String,
            @Path("flowId") flowId: String,
            @Path("fromStepId") fromStepId: String,
            @Path("actionId") actionId: String,
            @Path("version") version: String,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header("x-display-mode-override") displayModeOverride: String? = null,
        ): Response<PresentationResponseWrapper>

        @GET("app/{sha1}/presentations_preview/{presentationId}")
        suspend fun getPresentationPreview(
            @Path("sha1") sha1: String,
            @Path("presentationId") presentationId: String
        ): Response<PresentationResponseWrapper>

        @GET("app/{sha1}/presentations/{presentationId}/for_product/{productId}")
        suspend fun getPresentationForProduct(
            @Path("sha1") sha1: String,
            @Path("presentationId") presentationId: String,
            @Path("productId") productId: String,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header("x-display-mode-override") displayModeOverride: String? = null,
        ):  Response<PresentationResponseWrapper>

        @GET("app/{sha1}/presentations/{presentationId}/for_plan/{planId}")
        suspend fun getPresentationForPlan(
            @Path("sha1") sha1: String,
            @Path("presentationId") presentationId: String,
            @Path("planId") planId: String,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header("x-display-mode-override") displayModeOverride: String? = null,
        ):  Response<PresentationResponseWrapper>

        @POST("playstore/purchases")
        suspend fun verifyPurchase(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("playstore/purchases/restore")
        suspend fun restorePurchase(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("huawei/purchases")
        suspend fun verifyPurchaseHuawei(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        /**
         * The store country header is dropped when null, so the request still goes out without it.
         */
        @POST("amazon/purchases")
        suspend fun verifyPurchaseAmazon(@Header("X-STORE-COUNTRY") country: String?, @Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        /**
         * The observe routes are picked by the wrappers when auto is false, and the synchronize
         * routes when auto is true.
         */
        @POST("playstore/purchases/observe")
        suspend fun syncPurchase(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("playstore/purchases/synchronize")
        suspend fun syncPurchaseAuto(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("huawei/purchases/observe")
        suspend fun syncPurchaseHuawei(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("huawei/purchases/synchronize")
        suspend fun syncPurchaseAutoHuawei(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("amazon/purchases/observe")
        suspend fun syncPurchaseAmazon(@Header("X-STORE-COUNTRY") country: String?, @Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        /**
         * A Cache-Control value of no-cache makes the HTTP cache revalidate with the server. A
         * null value sends no header.
         */
        @GET("app/{sha1}/configuration")
        suspend fun getConfiguration(
            @Path("sha1") sha1: String,
            @Header("Cache-Control") cacheControl: String? = null
        ): Response<PLYConfigurationResponse>

        /**
         * provider is omitted from the query string when null.
         */
        @GET("receipts/{id}")
        suspend fun checkReceipt(
            @Path("id") id: String,
            @Query("provider") provider: String? = null
        ): Response<PLYReceiptResponse>

        @GET("app/{sha1}/paab/user_purchases")
        suspend fun getPurchases(@Path("sha1") sha1: String): Response<PLYPurchaseResponse>

        @GET("user_purchases")
        suspend fun getInternalPurchases(): Response<PLYPurchaseResponse>

        @POST("web_checkout/{provider}/purchases")
        suspend fun webCheckoutReceipt(@Path("provider") provider: String, @Body receiptBody: PLYWebCheckoutReceiptBody): Response<PLYReceiptResponse>

    }

    suspend fun transfers(): Response<Void> {
        val api = networkService.retrofit.create(ApiService::class.java)

        return api.transfers()
    }

    suspend fun getPresentation(
        presentationId: String?,
        productId: String? = null,
        planId: String? = null,
        isTypedPaywallSupported: Boolean = false,
        options: Map<String, String> = emptyMap(),
        displayModeOverride: String? = null,
    ):  Response<PresentationResponseWrapper>  {
        val api = networkService.retrofit.create(ApiService::class.java)

        // A null or empty id falls back to ply_default. For example, getPresentation("") requests
        // presentations/ply_default.
        val loadedPresentationId = if (presentationId.isNullOrEmpty()) "ply_default" else presentationId

        // The hash is rebuilt from the current key on every call, and the Elvis fallback supplies
        // the segment when no key is set.
        val sha1 = Fenteno.apiKey?.let { StringExtensionsCommon.sha1(it) } ?: ""

        // productId wins over planId when both are given. options only reach the plain
        // presentation route and are ignored on the product and plan routes. For example,
        // productId="p1" with planId="m1" calls for_product/p1 and drops the plan.
        if (productId != null) return api.getPresentationForProduct(sha1, loadedPresentationId, productId, isTypedPaywallSupported, displayModeOverride)
        if (planId != null) return api.getPresentationForPlan(sha1, loadedPresentationId, planId, isTypedPaywallSupported, displayModeOverride)

        return api.getPresentation(sha1, loadedPresentationId, isTypedPaywallSupported, options, displayModeOverride)
    }

    suspend fun getPresentationForFlow(
        flowId: String,
        isTypedPaywallSupported: Boolean = false,
        displayModeOverride: String? = null,
    ): Response<PresentationResponseWrapper> {
        val api = networkService.retrofit.create(ApiService::class.java)

        val sha1 = Fenteno.apiKey?.let { StringExtensionsCommon.sha1(it) } ?: ""

        return api.getPresentationForFlow(sha1, flowId, isTypedPaywallSupported, displayModeOverride)
    }

    suspend fun getPresentationForFlowAction(
        flowId: String,
        fromStepId: String,
        flowActionId: String,
        flowVersion: String,
        isTypedPaywallSupported: Boolean = false,
        displayModeOverride: String? = null,
    ): Response<PresentationResponseWrapper> {
        val api = networkService.retrofit.create(ApiService::class.java)

        val sha1 = Fenteno.apiKey?.let { StringExtensionsCommon.sha1(it) } ?: ""

        // Arguments follow the interface's declared order, with flowActionId going to actionId and
        // flowVersion to version, not the URL's segment order.
        return api.getPresentationForFlowAction(sha1, flowId, fromStepId, flowActionId, flowVersion, isTypedPaywallSupported, displayModeOverride)
    }

    suspend fun getPresentationPreview(
        presentationId: String?
    ): Response<PresentationResponseWrapper> {
        val api = networkService.retrofit.create(ApiService::class.java)

        // This uses the same ply_default fallback as getPresentation, but the preview route takes
        // no headers or options.
        val loadedPresentationId = if (presentationId.isNullOrEmpty()) "ply_default" else presentationId

        val sha1 = Fenteno.apiKey?.let { StringExtensionsCommon.sha1(it) } ?: ""
        return api.getPresentationPreview(sha1, loadedPresentationId)
    }

    suspend fun verifyPurchase(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        return api.verifyPurchase(receiptBody = receiptBody)
    }

    suspend fun restorePurchase(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        return api.restorePurchase(receiptBody)
    }

    suspend fun verifyPurchaseHuawei(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        return api.verifyPurchaseHuawei(receiptBody = receiptBody)
    }

    suspend fun verifyPurchaseAmazon(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        // The Amazon store country is read from the receipt. If the receipt or its country is
        // null, the header is omitted.
        return api.verifyPurchaseAmazon(receiptBody.receipt?.amazonUserCountry, receiptBody = receiptBody)
    }

    suspend fun syncPurchase(receiptBody: PLYPurchaseReceiptBody, auto: Boolean): Response<PLYReceiptResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        // auto=true posts to the synchronize route, and auto=false posts to the observe route.
        return if (auto) {
            api.syncPurchaseAuto(receiptBody)
        } else {
            api.syncPurchase(receiptBody)
        }
    }

    suspend fun syncPurchaseHuawei(receiptBody: PLYPurchaseReceiptBody, auto: Boolean): Response<PLYReceiptResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        return if (auto) {
            api.syncPurchaseAutoHuawei(receiptBody)
        } else {
            api.syncPurchaseHuawei(receiptBody)
        }
    }

    /**
     * Amazon has only the observe route, so there is no auto flag. The country header comes from
     * the receipt as in verifyPurchaseAmazon.
     */
    suspend fun syncPurchaseAmazon(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        return api.syncPurchaseAmazon(receiptBody.receipt?.amazonUserCountry, receiptBody)
    }

    suspend fun getConfiguration(invalidateCache: Boolean =false): Response<PLYConfigurationResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        val sha1 = Fenteno.apiKey?.let { StringExtensionsCommon.sha1(it) } ?: ""
        // invalidateCache=true sends no-cache. false sends no Cache-Control header, so the HTTP
        // client may answer from its cache.
        val cacheControl = if (invalidateCache) "no-cache" else null

        val response = api.getConfiguration(sha1, cacheControl)
        // On success the body is applied to PLYManager before the response is returned, so callers
        // see updated state as soon as the call completes.
        if (response.isSuccessful) {
            PLYLogger.d("[getConfiguration] Configuration fetched")
            val body = response.body()
            // A missing body or field resets to a default PLYConfiguration and an empty product
            // list. Each successful fetch therefore always replaces the earlier values.
            PLYManager.configuration = body?.configuration ?: PLYConfiguration()
            PLYManager.products = body?.products ?: emptyList()

            // synchronizing time between server and app
            response.raw().networkResponse?.let {
                // OkHttp's networkResponse is null when the response came entirely from cache, so
                // drift is only recomputed from a fresh server Date header.
                // eventsTimeDriftTolerance is in minutes: 5 becomes 5*60*1000 = 300000 ms, and a
                // null tolerance gives 0.
                val drift = PLYManager.configuration.eventsTimeDriftTolerance?.let { it * 60 * 1000 } ?: 0L // minutes to milliseconds
                // Logs the tolerance in whole minutes, for example 300000 / 60000 = 5.
                PLYLogger.d("Time drift tolerance: ${drift / 60000} minutes")

                // If the response has no Date header, serverDate stays null and is passed to
                // getTimeDrift as is.
                val serverDate = it.headers["date"]?.let { date -> DateUtils.toFormattedDate(date) }
                PLYLogger.d("Server date: $serverDate")

                val currentDate = DateUtils.getCurrentDate()
                PLYLogger.d("Device date: ${currentDate}")

                // The computed drift is kept in PLYManager.storage and logged in minutes with the
                // same division by 60000.
                PLYManager.storage.timeDrift = DateUtils.getTimeDrift(serverDate, currentDate, drift)
                PLYLogger.d("Time drift: ${PLYManager.storage.timeDrift / 60000} minutes")
            }

            return response
        } else {
            // A response body can be read only once, so it is captured here and reused for both
            // the log and the thrown error.
            val errorMessage = response.errorBody()?.string()
            PLYLogger.e("[getConfiguration] Configuration could not be loaded: $errorMessage")
            // 521 is checked first and throws its own message, so neither the 403 branch nor the
            // generic throw runs for it.
            if (response.code() == 521) {
                throw PLYError.Network(521, "[getConfiguration] Too many calls to start SDK")
            }
            if (response.code() == 403) {
                PLYLogger.e("[getConfiguration] Access forbidden, check your API key")
                // Clears everything in PLYManager.storage before the generic error below is
                // thrown.
                PLYManager.storage.clear()
            }
            // Every other failure, including 403, throws with its status code. A missing or blank
            // error body becomes a null message.
            throw PLYError.Network(response.code(), errorMessage?.takeIf { it.isNotBlank() })
        }
    }

    suspend fun checkReceipt(receiptId: String, provider: String? = null): Response<PLYReceiptResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        return api.checkReceipt(id = receiptId, provider = provider)
    }

    suspend fun getPurchases(): Response<PLYPurchaseResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        // Purchases are fetched from the app-scoped paab route, so this call needs the key hash in
        // the path.
        val sha1 = Fenteno.apiKey?.let { StringExtensionsCommon.sha1(it) } ?: ""
        return api.getPurchases(sha1)
    }

    /**
     * This route has no app hash segment, unlike getPurchases.
     */
    suspend fun getInternalPurchases(): Response<PLYPurchaseResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        return api.getInternalPurchases()
    }

    /**
     * Returns the raw transfer-status response, and callers read the body themselves.
     */
    suspend fun isUserTransferred(): Response<PLYUserTransferResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)

        return api.isTransferred()
    }

    suspend fun sendLogs(logs: String): Response<Void> {
        val api = networkService.retrofit.create(ApiService::class.java)

        // The raw log string is wrapped in PLYLogsBody and posted as the JSON body.
        return api.sendLogs(PLYLogsBody(logs = logs))
    }

    /**
     * provider fills the web_checkout/{provider} path segment, and the receipt is posted
     * unchanged.
     */
    suspend fun verifyWebCheckout(provider: String, receiptBody: PLYWebCheckoutReceiptBody): Response<PLYReceiptResponse> {
        val api = networkService.retrofit.create(ApiService::class.java)
        return api.webCheckoutReceipt(provider, receiptBody)
    }
}
