/*
 * Decodes the configuration the backend sends with kotlinx.serialization: event batching limits,
 * the lists of tracked and high-priority events, triggers, and campaigns with their caps. Each
 * field of PLYConfiguration has a default, so an answer missing any key still decodes.
 */
package io.fenteno.models

import io.fenteno.internal.presentation.models.Action
import kotlinx.serialization.Serializable

/**
 * Intervals are in seconds, eventsTimeDriftTolerance in minutes and userSubscriptionsCacheTTL in
 * seconds.
 */
@Serializable
internal data class PLYConfiguration(
    val eventsBatchMaxSize: Int = 10,
    val eventsBatchMinInterval: Long = 10,
    val eventsBatchMaxInterval: Long = 60,
    val trackedEvents: List<String> = emptyList(),
    val highPriorityEvents: List<String> = emptyList(),
    val userAttributesTrackedEvents: List<String> = emptyList(),
    val triggers: List<PLYTrigger> = emptyList(),
    val campaigns: List<PLYCampaign> = emptyList(),
    val userSubscriptionsCacheTTL: Long = 300,
    val eventsTimeDriftTolerance: Long? = null,
)

/**
 * Both parts are optional, so an answer may carry products without a configuration or the reverse.
 */
@Serializable
internal data class PLYConfigurationResponse(
    val configuration: PLYConfiguration? = null,
    val products: List<PLYProduct>? = null,
)

/**
 * event is nullable, while campaignsId and actions decode as empty lists when absent.
 */
@Serializable
internal data class PLYTrigger(
    val event: String? = null,
    val campaignsId: List<String> = emptyList(),
    val actions: List<Action> = emptyList(),
)

/**
 * Only publicId is required; the dates and all three caps may be missing.
 */
@Serializable
data class PLYCampaign(
    val publicId: String,
    val startDate: String? = null,
    val endDate: String? = null,
    val exposureWindow: PLYCampaignCap<ExposureUnit>? = null,
    val impressionCap: PLYCampaignCap<ImpressionUnit>? = null,
    val frequencyCap: PLYCampaignCap<FrequencyUnit>? = null,
)

/**
 * Generic over the unit enum, so each cap accepts only its own units. value is counted in that
 * unit: SECONDS with 3600 means an hour.
 */
@Serializable
data class PLYCampaignCap<U>(val unit: U, val value: Long)

enum class ExposureUnit { SECONDS }

enum class ImpressionUnit { DISPLAYS }

/**
 * Frequency is the only cap that can be counted in app sessions as well as in seconds.
 */
enum class FrequencyUnit { APP_SESSIONS, SECONDS }
