/*
 * Sends batches of events to the events route. Each PLYEvent becomes an EventDto, with its date
 * moved into the server's clock. The batch goes out with headers for the retry count, queue size
 * and current send interval. The answer lists the events the server did not acknowledge.
 */
package io.fenteno.network

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYEventProperties
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.storage.userData.PLYUserAttribute
import java.util.Date
import kotlinx.serialization.Serializable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

@Serializable
internal data class EventDto(
    val id: String,
    val name: String,
    val date: String,
    val properties: PLYEventProperties,
    val userAttributes: List<PLYUserAttribute> = emptyList(),
    val sessionData: Map<String, String> = emptyMap(),
)

@Serializable
internal data class UnacknowledgedEvent(val eventId: String)

/**
 * The defaults let an empty or partial answer decode as zero unacknowledged events.
 */
@Serializable
internal data class EventResponse(
    val unacknowledgedEventsCount: Int = 0,
    val unacknowledgedEvents: List<UnacknowledgedEvent> = emptyList(),
)

/**
 * The event's date is moved by the stored drift, so it reads in the server's clock.
 */
internal fun PLYEvent.toEventDto(
    userAttributes: List<PLYUserAttribute> = emptyList(),
    sessionData: Map<String, String> = emptyMap(),
): EventDto {
    /**
     * Example: with a stored drift of 2000 ms, an event dated 10:00:00.000 is sent as
     * 10:00:02.000. When toEpoch gives null, the date is sent as it was.
     */
    val serverDate = DateUtils.toEpoch(date)?.let { DateUtils.toISO8601(Date(it + PLYManager.storage.timeDrift)) } ?: date
    return EventDto(id, name, serverDate, properties, userAttributes, sessionData)
}

internal class PLYAnalyticsRepository(private val analyticsService: AnalyticsService) {
    /**
     * The three headers carry the send state of the queue alongside the batch in the body.
     */
    interface EventsApi {
        @POST("events")
        suspend fun sendEvents(
            @Body events: List<EventDto>,
            @Header("X-RETRY-COUNT") retryCount: Int,
            @Header("X-QUEUE-SIZE") queueSize: Int,
            @Header("X-SEND-INTERVAL") currentInterval: Long,
        ): Response<EventResponse>
    }

    /**
     * A new API proxy is made from the current retrofit on each call, so a client rebuilt by
     * reset() is used from the next send on.
     */
    suspend fun sendEvents(events: List<EventDto>, retryCount: Int, queueSize: Int, currentInterval: Long): Response<EventResponse> =
        analyticsService.retrofit.create(EventsApi::class.java).sendEvents(events, retryCount, queueSize, currentInterval)
}
