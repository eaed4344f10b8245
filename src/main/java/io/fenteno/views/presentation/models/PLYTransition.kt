package io.fenteno.views.presentation.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PLYTransitionType(val value: String) {
    @SerialName("push") PUSH("push"),
    @SerialName("modal") MODAL("modal"),
    @SerialName("dialog") DIALOG("dialog"),
}

/**
 * A size in pixels or in percent of the screen.
 */
@Parcelize
@Serializable
data class PLYDimension(val value: Float, val percent: Boolean = false) : Parcelable {
    /**
     * A percent is taken of the screen size; the result never exceeds the available size.
     */
    fun toPixels(screenPx: Int, availablePx: Int): Int =
        (if (percent) screenPx * value / 100 else value).toInt().coerceAtMost(availablePx)
}

@Parcelize
@Serializable
data class PLYTransition(
    val type: PLYTransitionType = PLYTransitionType.MODAL,
    val dismissible: Boolean? = null,
    val height: PLYDimension? = null,
    val width: PLYDimension? = null,
) : Parcelable

/**
 * Fields this transition leaves unset are taken from the fallback.
 */
fun PLYTransition.withFallback(fallback: PLYTransition?): PLYTransition? = fallback?.let {
    copy(dismissible = dismissible ?: it.dismissible, height = height ?: it.height, width = width ?: it.width)
} ?: this

fun PLYTransition?.resolveHeightPx(screenHeightPx: Int, defaultRatio: Float): Int =
    this?.height?.toPixels(screenHeightPx, screenHeightPx) ?: (screenHeightPx * defaultRatio).toInt()

fun PLYTransition?.effectiveWidth(): PLYDimension? = this?.width
