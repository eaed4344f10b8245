package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Fetches the configuration once the app is visible, then starts the first session.
 */
internal class PLYConfigurationManager(
    private val storage: PLYStorage,
    private val apiService: PLYApiRepository,
) : PLYCoroutineScope {
    override val job: CompletableJob = SupervisorJob()

    private var callback: ((PLYError?) -> Unit)? = null

    @Volatile
    private var configured = false

    @Volatile
    var waitingToConfigure = false
        private set

    fun setCallback(cb: ((PLYError?) -> Unit)?) {
        callback = cb
    }

    fun isConfigured() = configured

    /**
     * Loads what was stored, then waits for a visible activity, or configures at once when one is.
     */
    suspend fun init() {
        PLYUserDataStorage.ensureConfigured()
        PLYUserSubscriptionsStorage.load()
        // Loaded before any event is raised, so the first events can't race the load.
        PLYEventManager.eventStorage.loadEvents()
        waitingToConfigure = true
        if (PLYSessionManager.isApplicationVisible()) PLYSessionManager.startSDK()
    }

    /**
     * Starts configure once, however many visible activities ask for it.
     */
    @Synchronized
    fun startConfiguration(): Job? {
        if (!waitingToConfigure) return null
        waitingToConfigure = false
        return launch { configure() }
    }

    suspend fun configure(): Boolean {
        waitingToConfigure = false
        return try {
            PLYManager.network { apiService.getConfiguration() }
            storage.trackedEvents = PLYManager.configuration.trackedEvents
            configured = true
            PLYSessionManager.sdkStarted = true
            PLYSessionManager.setOfferEligibility()
            if (PLYSessionManager.numberOfAppSessions == 0) PLYEventManager.newEvent(PLYEvent.AppInstalled())
            PLYSessionManager.startNewSession()
            callback?.invoke(null)
            true
        } catch (e: Exception) {
            PLYLogger.e("Configuration failed", e)
            callback?.invoke(e as? PLYError ?: PLYError.Unknown(e))
            false
        }
    }

    fun cancel() {
        job.cancelChildren()
        configured = false
        waitingToConfigure = false
        callback = null
    }
}
