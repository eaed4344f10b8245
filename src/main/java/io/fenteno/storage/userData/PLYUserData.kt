/*
 * A serializable record of per-user data: a list of user attributes plus string-keyed maps of
 * offerings, screens, placements, A/B tests and campaigns.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an instance can be built without arguments, and fields missing
 * from decoded input become empty collections.
 */
@Serializable
internal data class PLYUserData(
    val userAttributes: List<PLYUserAttribute> = mutableListOf(),
    val offerings: MutableMap<String, PLYDynamicOffering> = mutableMapOf(),
    val screens: MutableMap<String, PLYScreenEntity> = mutableMapOf(),
    val placements: MutableMap<String, PLYPlacementEntity> = mutableMapOf(),
    val abTests: MutableMap<String, PLYABTestEntity> = mutableMapOf(),
    val campaigns: MutableMap<String, PLYCampaignEntity> = mutableMapOf()
)
