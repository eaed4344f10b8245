/*
 * Adapts SDK singletons to the internal.contracts ports, so code that depends only on the ports
 * reaches PLYManager and PLYLogger through them. Five of the adapters declare no members.
 */
package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.contracts.BillingHostPort
import io.fenteno.internal.contracts.LoggerPort
import io.fenteno.internal.contracts.NetworkConfigurationPort
import io.fenteno.internal.contracts.NetworkContextPort
import io.fenteno.internal.contracts.StorageDependenciesPort
import io.fenteno.storage.internal.PlanResolver
import io.fenteno.storage.internal.SubscriptionsReshaper

internal object PLYManagerNetworkContextAdapter : NetworkContextPort

internal object PLYManagerBillingHostAdapter : BillingHostPort

internal object PLYManagerStorageDependenciesAdapter : StorageDependenciesPort {
    /**
     * This is a getter, so each read returns PLYManager's current privacyManager rather than one
     * captured on first use.
     */
    override val privacyGates get() = PLYManager.privacyManager
}

/**
 * Forwards each call unchanged to PLYLogger, which passes it to whatever loggers it holds at that
 * moment.
 */
internal object PLYManagerLoggerPortAdapter : LoggerPort {
    override fun e(message: String, throwable: Throwable?) = PLYLogger.e(message, throwable)

    override fun i(message: String) = PLYLogger.i(message)

    override fun internalLog(message: String, throwable: Throwable?, level: LogLevel) =
        PLYLogger.internalLog(message, throwable, level)
}

internal object PLYNetworkConfigurationAdapter : NetworkConfigurationPort

internal class SubscriptionsReshaperFunction : SubscriptionsReshaper

internal class PlanResolverFunction : PlanResolver
