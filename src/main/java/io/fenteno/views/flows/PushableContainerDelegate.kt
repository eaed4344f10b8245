package io.fenteno.views.flows

import android.view.View
import androidx.fragment.app.Fragment
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.views.flows.fragments.PLYFlowDialogFragment

/**
 * Pushes steps as new dialog fragments over the container's, in the same fragment manager and back
 * stack, so the last pushed is on top.
 */
internal class PushableContainerDelegate(private val container: Fragment) {
    val pushedStepCount: Int get() = container.parentFragmentManager.backStackEntryCount

    fun pushStep(presentation: PLYPresentationBase.Loaded) {
        container.parentFragmentManager.beginTransaction()
            .add((container.requireView().parent as View).id, PLYFlowDialogFragment.newInstance(presentation, presentation.displayMode))
            .addToBackStack(null)
            .commit()
    }

    fun popPushedStep(): Boolean = pushedStepCount > 0 && container.parentFragmentManager.popBackStackImmediate()

    /**
     * The nearest parent fragment or activity that listens to the flow; the container itself is
     * skipped.
     */
    fun findFlowListener(): PLYFlowListener? =
        generateSequence(container.parentFragment) { it.parentFragment }.filterIsInstance<PLYFlowListener>().firstOrNull()
            ?: container.activity as? PLYFlowListener

    /**
     * A step over another already has its dim background.
     */
    fun hasExistingScrim(): Boolean = container.parentFragmentManager.fragments.indexOf(container) > 0

    fun dismissContainer() {
        if (!popPushedStep()) findFlowListener()?.onCloseRequested(false)
    }
}
