package io.fenteno.internal.contracts

import android.annotation.SuppressLint
import android.content.Context
import io.fenteno.ext.LogLevel
import io.fenteno.managers.PLYManagerLoggerPortAdapter

/**
 * What the storage code needs from the rest of the SDK, handed in by PLYManager.
 */
interface LoggerPort {
    fun e(message: String, throwable: Throwable?)
    fun i(message: String)
    fun internalLog(message: String, throwable: Throwable?, level: LogLevel)
}

/**
 * Says which kept data the user's consent still allows.
 */
interface PrivacyGates {
    fun disallowAnalytics(): Boolean
}

interface StorageDependenciesPort {
    val privacyGates: PrivacyGates
}

interface NetworkConfigurationPort

interface NetworkContextPort

interface BillingHostPort

@SuppressLint("StaticFieldLeak")
object PortHolder {
    // Logging works before the ports are wired.
    var loggerPort: LoggerPort = PLYManagerLoggerPortAdapter
    var networkConfiguration: NetworkConfigurationPort? = null
    var storageDependencies: StorageDependenciesPort? = null
    var context: Context? = null
}
