/*
 * Models purchase outcomes as a sealed set of states, most of which can carry an error.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYReceiptResponse

/**
 * The purchase states the store manager reports to Fenteno.purchaseListener.
 */
sealed class State {
    /**
     * There is only one shared instance, so each failure overwrites error and a listener sees the
     * latest one.
     */
    object PurchaseFailed : State() {
        var error: PLYError? = null
    }

    data class Purchased(val plan: PLYPlan, val receipt: PLYReceiptResponse?) : State()

    data class Restored(val error: PLYError? = null) : State()

    data class Synchronized(val error: PLYError? = null) : State()
}
