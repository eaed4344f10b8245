package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

/**
 * An action of a trigger: it displays the presentation of the campaign the trigger matched.
 */
@Serializable
internal class Action
