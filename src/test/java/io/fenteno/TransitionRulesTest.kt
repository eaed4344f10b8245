/*
 * Plain JVM checks of transition sizing and merging, without Robolectric. Dimensions are pixels or
 * a percent of the screen and are clamped to the space available. A transition fills the fields it
 * leaves null from a fallback.
 */
package io.fenteno

import io.fenteno.views.presentation.models.PLYDimension
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType
import io.fenteno.views.presentation.models.effectiveWidth
import io.fenteno.views.presentation.models.resolveHeightPx
import io.fenteno.views.presentation.models.withFallback
import org.junit.Assert.assertEquals
import org.junit.Test

class TransitionRulesTest {
    @Test
    fun `sizes are in pixels or percent of the screen, within the space there is`() {
        // No transition means the default fraction: 0.5 of 1080 is 540.
        assertEquals(540, (null as PLYTransition?).resolveHeightPx(1080, 0.5f))
        // 60 percent of 1080 is 648.
        assertEquals(648, PLYTransition(height = PLYDimension(60f, percent = true)).resolveHeightPx(1080, 0.5f))
        // 2000 pixels is clamped to the 1080 available.
        assertEquals(1080, PLYTransition(height = PLYDimension(2000f)).resolveHeightPx(1080, 0.5f))
        // 100 percent of 1080 is clamped to the 1032 available.
        assertEquals(1032, PLYDimension(100f, percent = true).toPixels(1080, 1032))
        assertEquals(300, PLYDimension(300f).toPixels(1080, 1032))
    }

    @Test
    fun `a transition takes what it leaves unset from its fallback`() {
        val fallback = PLYTransition(PLYTransitionType.DIALOG, dismissible = false, width = PLYDimension(80f, percent = true))
        val merged = PLYTransition(PLYTransitionType.PUSH, height = PLYDimension(10f)).withFallback(fallback)!!
        // The transition's own type and height stay; dismissible and width come from the fallback.
        assertEquals(PLYTransition(PLYTransitionType.PUSH, false, PLYDimension(10f), PLYDimension(80f, true)), merged)
        assertEquals(PLYDimension(80f, true), merged.effectiveWidth())
    }
}
