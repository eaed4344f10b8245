package io.fenteno.models

/**
 * Errors are thrown as well as reported; callers catch them as Exception.
 */
sealed class PLYError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    object ProductNotFound : PLYError("No product holds this plan")

    /**
     * The store stand-in answered without taking a payment.
     */
    object NotPaid : PLYError("The store did not take the payment")

    class Network(val code: Int, message: String?, cause: Throwable? = null) : PLYError(message, cause)

    class Unknown(cause: Throwable) : PLYError(cause.message, cause)
}
