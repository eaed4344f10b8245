/*
 * Holds one user attribute value as a serializable sealed hierarchy, with one data class per
 * supported kind storing its payload in a serializable form. value() turns that payload into the
 * runtime object callers read, parsing dates and instants from strings and turning lists into
 * arrays, while type() maps each subclass to its PLYUserAttributeType tag.
 */
package io.fenteno.storage.userData

import android.os.Build
import io.fenteno.internal.util.DateUtils
import java.time.Instant
import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
sealed class PLYUserAttributeValue {

    /**
     * Returns the payload as an untyped object, and subclasses narrow the return type where they
     * can.
     */
    abstract fun value(): Any?

    @Serializable
    data class StringValue(val value: String) : PLYUserAttributeValue() {
        override fun value() = value
    }

    @Serializable
    data class BooleanValue(val value: Boolean) : PLYUserAttributeValue() {
        override fun value() = value
    }

    @Serializable
    data class IntValue(val value: Int) : PLYUserAttributeValue() {
        override fun value() = value
    }

    @Serializable
    data class FloatValue(val value: Float) : PLYUserAttributeValue() {
        override fun value() = value
    }

    @Serializable
    data class DateValue(val value: String) : PLYUserAttributeValue() {
        /**
         * Dates are stored as strings and converted by DateUtils.toDate on each call, so callers
         * must handle a null result.
         */
        override fun value(): Date? {
            return DateUtils.toDate(value)
        }
    }

    @Serializable
    data class InstantValue(val value: String) : PLYUserAttributeValue() {

        override fun value(): Any {
            // java.time.Instant exists only from API 26 (O), so older devices get the stored
            // string back unchanged, and callers must accept either an Instant or a String.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Fall back to the raw string when it cannot be parsed
                try {
                    Instant.parse(value)
                } catch (e: Exception) {
                    value
                }
            } else {
                value
            }
        }
    }

    @Serializable
    data class StringArrayValue(val value: List<String>) : PLYUserAttributeValue() {
        /**
         * Each call copies the list into a new boxed array, so changes to the returned array do
         * not reach the stored list.
         */
        override fun value() = value.toTypedArray()
    }

    @Serializable
    data class IntArrayValue(val value: List<Int>) : PLYUserAttributeValue() {
        override fun value() = value.toTypedArray()
    }

    @Serializable
    data class FloatArrayValue(val value: List<Float>) : PLYUserAttributeValue() {
        override fun value() = value.toTypedArray()
    }

    @Serializable
    data class BooleanArrayValue(val value: List<Boolean>) : PLYUserAttributeValue() {
        override fun value() = value.toTypedArray()
    }

    fun type(): PLYUserAttributeType {
        // The when is exhaustive over the sealed class, so adding a subclass without a branch here
        // fails compilation.
        return when (this) {
            is StringValue -> PLYUserAttributeType.STRING
            is BooleanValue -> PLYUserAttributeType.BOOLEAN
            is IntValue -> PLYUserAttributeType.INT
            is FloatValue -> PLYUserAttributeType.FLOAT
            is DateValue -> PLYUserAttributeType.DATE
            is InstantValue -> PLYUserAttributeType.INSTANT
            is StringArrayValue -> PLYUserAttributeType.STRING_ARRAY
            is IntArrayValue -> PLYUserAttributeType.INT_ARRAY
            is FloatArrayValue -> PLYUserAttributeType.FLOAT_ARRAY
            is BooleanArrayValue -> PLYUserAttributeType.BOOLEAN_ARRAY
        }
    }
}
