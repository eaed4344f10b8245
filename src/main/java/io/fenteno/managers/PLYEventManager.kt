/*
 * Queues analytics events, applies per-name send limits, and uploads them in batches while the app
 * is in the foreground. newEvent is the entry point: it filters and stores each event, passes it
 * to the campaign and user-data code, and may trigger an immediate send. sendEventsBatch copies
 * the head of the persisted queue under a mutex, waits a random jitter, posts it, and removes only
 * the events the server acknowledged. A single periodic loop repeats that send, lengthening its
 * interval after unsuccessful cycles and resetting it after a success, while process lifecycle
 * callbacks start and cancel it.
 */
package io.fenteno.managers

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.network.AnalyticsService
import io.fenteno.network.EventDto
import io.fenteno.network.EventResponse
import io.fenteno.network.PLYAnalyticsRepository
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.toEventDto
import io.fenteno.storage.PLYEventStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.util.Date

internal object PLYEventManager: PLYCoroutineScope, DefaultLifecycleObserver {

    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings.
     */
    override val job: CompletableJob = SupervisorJob()

    private val analyticsService: AnalyticsService by lazy {
        AnalyticsService(
            PLYManager.networkInterceptor,
            PLYManager.analyticsInterceptor,
            PLYManager.debugInterceptor.floconInterceptor(),
            PLYManager.debugInterceptor.chuckerInterceptor(PLYManager.requireContext()),
            PLYJsonProvider.json
        )
    }

    private val analyticsRepository: PLYAnalyticsRepository by lazy {
        PLYAnalyticsRepository(analyticsService)
    }

    internal val eventStorage: PLYEventStorage<EventDto> by lazy {
        PLYEventStorage<EventDto>(
            context = PLYManager.getSafeContext(),
            scope = fentenoScope,
            maxQueueSize =  PLYManager.configuration.eventsBatchMaxSize * 10, // Buffer up to 10x the batch size
            serializer = EventDto.serializer()
        )
    }

    // Unified batch size and event count constraints (sourced from configuration)
    internal val eventsBatchSize by lazy { PLYManager.configuration.eventsBatchMaxSize }

    // Exponential backoff constraints (sourced from configuration, in seconds)
    internal val eventsBatchMaxInterval by lazy { PLYManager.configuration.eventsBatchMaxInterval }
    internal val eventsBatchMinInterval by lazy { PLYManager.configuration.eventsBatchMinInterval }

    // Event triggering constraints
    internal val eventsTriggered: HashMap<String, Int> = HashMap()

    // Periodic task control
    // One batch is sent at a time, so the loop and a high-priority send never take the same events.
    private val sendLock = Mutex()
    /**
     * May still reference a finished loop, so callers test isActive rather than null.
     */
    internal var periodicTaskJob: Job? = null

    // Event queue monitoring
    private var consecutiveEmptyQueueCount = 0
    /**
     * consecutiveEmptyQueueCount counts loop cycles in a row where sendEventsBatch returned false.
     * At this value the loop checks storage once more and stops if nothing is found.
     */
    private const val MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT = 2

    // Random delay applied before each batch is sent (in milliseconds)
    private const val JITTER_MIN_MS = 0L
    /**
     * The range is inclusive, so each batch waits between 0 and 5 s, and that wait happens while
     * the send lock is held.
     */
    private const val JITTER_MAX_MS = 5000L

    init {
        // Register to the main lifecycle observer
        Handler(Looper.getMainLooper()).post {
            // addObserver must run on the main thread, so registration is posted to the main
            // looper and takes effect only after the first use of this object returns.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    // Add a new event
    fun newEvent(event: PLYEvent) = launch(Dispatchers.Default) {
        PLYLogger.d("Event ${event.name} - ${event.id}")

        PLYLogger.d(event.properties.toString(), null, false)

        // A rejected event is dropped before dispatch, storage and campaign processing.
        if (!canTriggerEvent(event)) {
            PLYLogger.d("Max send count per session reached, event ${event.name} - ${event.id} will not be processed.")
            return@launch
        }

        // An AppInstalled event goes on to dispatch and campaigns only if its creation timestamp
        // falls on today. A missing timestamp, or a null from DateUtils.toDate, gives false. All
        // other events pass.
        val eventIsForDecisionEngine = if (event is PLYEvent.AppInstalled) {
            event.properties.eventCreatedAt?.let { DateUtils.toDate(it) }?.let { DateUtils.isSameDay(it, Date()) } == true
        } else true

        // withContext suspends until the main-thread dispatch returns, so dispatch always precedes
        // storage and sending.
        withContext(Dispatchers.Main) {
            dispatchEventOnMain(eventIsForDecisionEngine, event)
        }

        // A high-priority event forces an immediate sendEventsBatch below instead of waiting for
        // the loop.
        val isHighPriority = PLYManager.configuration.highPriorityEvents.contains(event.name)

        // An event is stored only if trackedEvents is non-null and contains its name, and the
        // privacy manager allows analytics. Otherwise it is still dispatched and processed but
        // never uploaded.
        PLYManager.storage.trackedEvents?.let { trackedEvents ->
            if (trackedEvents.contains(event.name)) {
                if (!PLYManager.privacyManager.disallowAnalytics()) {
                    // Only names listed in userAttributesTrackedEvents carry user attributes and
                    // the session map in their DTO.
                    if (PLYManager.configuration.userAttributesTrackedEvents.contains(event.name)) {
                        eventStorage.addEvent(
                            event.toEventDto(
                                PLYUserDataStorage.getUserAttributes(),
                                PLYSessionManager.sessionStorageToMap()
                            ), isHighPriority
                        )
                    } else {
                        eventStorage.addEvent(event.toEventDto(), isHighPriority)
                    }
                }
            }
        }

        if (eventIsForDecisionEngine) {
            PLYCampaignManager.processEvent(event, PLYManager.configuration.triggers, PLYManager.configuration.campaigns)
        }
        
        val currentDate = DateUtils.getCurrentDate()

        // Update PLYUserDataStorage variables for presentation events
        when (event.name) {
            "PRESENTATION_VIEWED" -> {
                // When toEventFacts gives null, no user-data update happens.
                event.toEventFacts()?.let { eventFacts ->
                    PLYUserDataStorage.onPresentationDisplayed(eventFacts, currentDate)
                    PLYUserDataStorage.onCampaignDisplayed(eventFacts, currentDate)
                }
            }
            "PRESENTATION_CLOSED" -> {
                event.toEventFacts()?.let { eventFacts ->
                    PLYUserDataStorage.onPresentationClosed(eventFacts, currentDate)
                }
            }
        }

        // Load any persisted events on the first call, after the current event has been tracked
        val shouldLoadStoredEvents = if(!eventStorage.eventsLoaded) {
            loadEventsInStorage()
        } else false

        if (isHighPriority || shouldLoadStoredEvents) {
            sendEventsBatch()
        }

        // Because this runs after any immediate send, the loop starts only if events remain
        // queued.
        startPeriodicTaskIfNeeded()
    }

    @Synchronized
    private fun startPeriodicTaskIfNeeded() {
        if (periodicTaskJob?.isActive != true) {
            if (eventStorage.eventsQueue.isNotEmpty()) startPeriodicTasks()
        }
    }

    /**
     * The result reflects the queue after a fixed 3 s wait, not the completion of loadEvents, and
     * it includes events queued by other paths during that wait.
     */
    internal suspend fun loadEventsInStorage(): Boolean {
        PLYLogger.d("Loading stored events")
        eventStorage.loadEvents()
        // Wait so all events are loaded
        delay(3000L)
        return eventStorage.eventsQueue.isNotEmpty()
    }

    internal suspend fun sendEventsBatch(
        currentInterval: Long = eventsBatchMinInterval,
        retryCount: Int = 0
    ): Boolean = sendLock.withLock {
        val eventsQueue = eventStorage.eventsQueue
        // take copies up to eventsBatchSize events from the head without removing them. With 120
        // queued and a batch size of 50, the first 50 are sent.
        val currentBatch = synchronized(eventsQueue) {
            if (eventsQueue.isEmpty()) {
                return false
            }
            eventsQueue.take(eventsBatchSize)
        }

        val delayMs = (JITTER_MIN_MS..JITTER_MAX_MS).random()
        delay(delayMs)

        PLYLogger.internalLog("Sending batch of ${currentBatch.size} events after $delayMs ms jitter")

        val response = PLYManager.network {
            analyticsRepository.sendEvents(currentBatch, retryCount, eventsQueue.size, currentInterval)
        }
        // Returns false for an empty queue or an unsuccessful response, and true otherwise.
        return handleNetworkResponse(currentBatch, response)
    }

    internal fun handleNetworkResponse(
        batch: List<EventDto>,
        response: Response<EventResponse>
    ): Boolean {
        // A successful response with no body removes the whole batch, since the unacknowledged set
        // is then empty. A failed response removes nothing, so the same events head the next
        // batch.
        if (response.isSuccessful) {
            val unacknowledgedEvents = response.body()
            PLYLogger.internalLog("Successfully sent ${batch.size} events with ${unacknowledgedEvents?.unacknowledgedEventsCount} unacknowledged events.")
            val unacknowledgedEventsIds = unacknowledgedEvents?.let { extractUnacknowledgedIds(it) } ?: emptySet()
            removeAcknowledgedEvents(batch, unacknowledgedEventsIds)
        } else {
            PLYLogger.e("Failed to send ${batch.size} events: ${response.message()}")
            return false
        }
        return true
    }

    internal fun extractUnacknowledgedIds(body: EventResponse): Set<String> {
        return body.unacknowledgedEvents
            .map { it.eventId }
            .toSet()
    }

    internal fun removeAcknowledgedEvents(batch: List<EventDto>, unacknowledgedIds: Set<String>) {
        if (batch.isEmpty()) return
        // For a batch with ids a, b and c where b is unacknowledged, a and c are removed and b
        // stays queued for a later batch.
        val acknowledgedEvents = batch.filter { !unacknowledgedIds.contains(it.id) }.toSet()
        eventStorage.removeEvents(acknowledgedEvents)
    }

    fun reset() {
        // Touching analyticsService here creates it through its lazy initializer if no send has
        // done so yet.
        analyticsService.reset()
    }

    private fun shouldStopTasks(): Boolean {
        return consecutiveEmptyQueueCount >= MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT
    }

    internal fun startPeriodicTasks() {
        PLYLogger.internalLog("Starting periodic task to send events with exponential backoff ($eventsBatchMinInterval s, to $eventsBatchMaxInterval s)")
        periodicTaskJob = launch {
            var currentInterval = eventsBatchMinInterval
            var retryCount = 0
            while (true) {
                // Check app state at the start of each cycle
                if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    PLYLogger.d("Stopping periodic task as app is in background.")
                    break
                }

                // A false result counts toward the stop limit whether the queue was empty or the
                // request failed.
                if (!sendEventsBatch(currentInterval, retryCount)) {
                    consecutiveEmptyQueueCount++
                    if (shouldStopTasks()) {
                        PLYLogger.internalLog("No events to send for $MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT consecutive cycles. Giving quick event queue check...")
                        // The storage check adds 3 s. If it finds events, the loop repeats at once
                        // without waiting out the interval.
                        if(loadEventsInStorage()) {
                            consecutiveEmptyQueueCount = 0
                            PLYLogger.internalLog("Quick check found new events. Resuming periodic task.")
                            continue
                        }

                        PLYLogger.internalLog("Stopping periodic task.")
                        break
                    }
                }
                else consecutiveEmptyQueueCount = 0

                // Calculate next backoff interval from the result of this cycle
                val wasSuccessful = consecutiveEmptyQueueCount == 0
                // A single false result keeps the loop running, but with a longer interval and a
                // higher retryCount, which the next request receives.
                currentInterval = nextBackoffInterval(
                    wasSuccessful,
                    currentInterval,
                    eventsBatchMinInterval,
                    eventsBatchMaxInterval
                )
                if (wasSuccessful) retryCount = 0
                else retryCount++

                PLYLogger.internalLog("Next send batch in ${currentInterval}s")
                delay(currentInterval * 1000L)
            }
        }
    }

    /**
     * A failure multiplies the interval by 1.5, truncates it and caps it at maxInterval, so with
     * min 10 and max 60 the intervals run 10, 15, 22, 33, 49, 60, 60. A success returns
     * minInterval. A current value of 0 or 1 does not grow, since the product truncates back to
     * it.
     */
    internal fun nextBackoffInterval(
        wasSuccessful: Boolean,
        currentInterval: Long,
        minInterval: Long,
        maxInterval: Long,
    ): Long {
        return if (wasSuccessful) {
            minInterval
        } else {
            (currentInterval * 1.5).toLong()
                .coerceAtMost(maxInterval)

        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        PLYLogger.d("Event batch is resumed as app is in foreground")
        // Restarts the loop only when events are queued and no loop is active.
        startPeriodicTaskIfNeeded()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        PLYLogger.d("Event batch is stopped as app is in background")
        periodicTaskJob?.cancel()
        // Cancelling stops the loop at its next suspension point, and clearing the reference lets
        // onStart launch a new one.
        periodicTaskJob = null
    }

    /**
     * Centralized method to check if an event can be triggered based on its maxSendCount property.
     *
     * @param event The event to check
     * @return true if the event can be sent, false if the max send count has been reached
     */
    internal fun canTriggerEvent(event: PLYEvent): Boolean {
        val maxSendCount = event.maxSendCount

        // A limit of 0 or below blocks every event with that name, and Int.MAX_VALUE means
        // unlimited and is never counted. For other limits, the check and the increment happen
        // under one lock. With maxSendCount 2, the first two calls return true and every later
        // call in the process returns false.
        return if (maxSendCount <= 0) false
        else if (maxSendCount == Int.MAX_VALUE) true // No limit
        else synchronized(eventsTriggered) {
            val currentCount = eventsTriggered[event.name] ?: 0
            if (currentCount >= maxSendCount) false
            else {
                eventsTriggered[event.name] = currentCount + 1
                true
            }
        }
    }

    /**
     * The remaining overrides only forward to the default no-op implementations, so the batch loop
     * reacts only to onStart and onStop.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }
}
