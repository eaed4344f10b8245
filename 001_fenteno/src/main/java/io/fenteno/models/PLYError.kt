package io.fenteno.models

/**
 * Errors are thrown as well as reported, so each case is a Throwable.
 */
sealed class PLYError(message: String?, cause: Throwable? = null) : Throwable(message, cause) {
    object ProductNotFound : PLYError("No product holds this plan")

    /**
     * The store stand-in answered without taking a payment.
     */
    object NotPaid : PLYError("The store did not take the payment")

    class Network(val code: Int, message: String?, cause: Throwable? = null) : PLYError(message, cause)

    class Unknown(cause: Throwable) : PLYError(cause.message, cause)
}
