/*
 * Builds the Retrofit clients that the SDK's API calls go through. Each service hands its
 * interceptors to one shared builder. The builder drops the null ones and adds the rest to a fresh
 * OkHttp client in the given order. It reads the base URL from Fenteno.apiUrl at build time, so a
 * client must be rebuilt with reset() after the URL changes.
 */
package io.fenteno.network

import io.fenteno.ext.Fenteno
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Unknown keys in answers are skipped, and null fields are left out of encoded bodies.
 */
internal object PLYJsonProvider {
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}

/**
 * Builds a Retrofit on the base URL given at start, with the interceptors that are there.
 */
private fun buildRetrofit(json: Json, vararg interceptors: Interceptor?): Retrofit = Retrofit.Builder()
    .baseUrl(Fenteno.apiUrl.trimEnd('/') + "/")
    .client(OkHttpClient.Builder().apply { interceptors.filterNotNull().forEach { addInterceptor(it) } }.build())
    .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
    .build()

/**
 * reset() builds the Retrofit again, so a changed base URL or key takes effect.
 */
internal class NetworkService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor,
    private val networkLimitationInterceptor: NetworkLimitationInterceptor,
    private val floconInterceptor: Interceptor?,
    private val chuckerInterceptor: Interceptor?,
    private val json: Json,
) {
    // Built in the constructor, so Fenteno.apiUrl must already be set when the service is created;
    // Retrofit rejects a malformed base URL.
    var retrofit: Retrofit = build()
        private set

    // Interceptors run in this order: the header ones first, then the user_purchases timestamp,
    // then the debug inspectors when present.
    private fun build() = buildRetrofit(
        json, networkInterceptor, analyticsInterceptor, networkLimitationInterceptor, floconInterceptor, chuckerInterceptor
    )

    // Anyone who already read the old retrofit keeps the old client. Only later reads see the new
    // one.
    fun reset() {
        retrofit = build()
    }
}

/**
 * The Retrofit of the events route.
 */
internal class AnalyticsService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor,
    private val floconInterceptor: Interceptor?,
    private val chuckerInterceptor: Interceptor?,
    private val json: Json,
) {
    var retrofit: Retrofit = build()
        private set

    /**
     * Leaves out NetworkLimitationInterceptor, so event calls never update the user_purchases
     * timestamp.
     */
    private fun build() = buildRetrofit(json, networkInterceptor, analyticsInterceptor, floconInterceptor, chuckerInterceptor)

    fun reset() {
        retrofit = build()
    }
}

/**
 * Accepts the same dependencies as NetworkService but keeps none of them.
 */
@Suppress("UNUSED_PARAMETER")
internal class PaywallService(
    networkInterceptor: NetworkInterceptor,
    analyticsInterceptor: AnalyticsInterceptor,
    networkLimitationInterceptor: NetworkLimitationInterceptor,
    floconInterceptor: Interceptor?,
    chuckerInterceptor: Interceptor?,
    json: Json,
)

internal class PLYPaywallRepository(private val paywallService: PaywallService)
