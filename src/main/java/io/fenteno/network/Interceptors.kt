package io.fenteno.network

import android.content.Context
import io.fenteno.ext.Fenteno
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYUserManager
import io.fenteno.storage.PLYStorage
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Tells the backend who calls: the API key, the anonymous user, the app and its language.
 */
@Suppress("UNUSED_PARAMETER")
internal class NetworkInterceptor(private val context: Context?, storageFacade: PLYStorage) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("X-API-KEY", Fenteno.apiKey.orEmpty())
            .header("X-USER-ID", PLYUserManager.userId())
            .header("X-APP-ID", context?.packageName.orEmpty())
            .header("Accept-Language", PLYManager.getLanguage().toLanguageTag())
            .build()
    )
}

/**
 * Sends the stored drift between the device's clock and the server's, in ms.
 */
internal class AnalyticsInterceptor(private val storageFacade: PLYStorage) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("X-TIME-DRIFT", storageFacade.timeDrift.toString()).build())
}

/**
 * Notes when user_purchases last answered; PLYManager calls it no more than once a minute.
 */
internal class NetworkLimitationInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request()).also {
        if (chain.request().url.encodedPath.endsWith("/user_purchases")) {
            PLYManager.storage.lastCallSubscription = DateUtils.getCurrentDate()
        }
    }
}

/**
 * The debug inspectors are not in this build: neither gives an interceptor.
 */
internal class DebugInterceptor {
    fun floconInterceptor(): Interceptor? = null

    @Suppress("UNUSED_PARAMETER")
    fun chuckerInterceptor(context: Context): Interceptor? = null
}
