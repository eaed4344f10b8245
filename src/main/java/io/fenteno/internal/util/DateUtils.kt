package io.fenteno.internal.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Dates are kept as ISO 8601 strings in UTC.
 */
object DateUtils {
    private const val ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    private val PARSED = listOf(ISO_8601, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd")

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun getCurrentDate(): String = toISO8601(Date())

    fun toISO8601(date: Date): String = format(ISO_8601).format(date)

    fun toDate(value: String): Date? = PARSED.firstNotNullOfOrNull { runCatching { format(it).parse(value) }.getOrNull() }

    fun toEpoch(value: String): Long? = toDate(value)?.time

    fun intervalInSecondsSinceNow(epochMs: Long): Long = (System.currentTimeMillis() - epochMs) / 1000

    /**
     * Reads an HTTP date such as "Tue, 15 Nov 1994 08:12:31 GMT".
     */
    fun toFormattedDate(value: String): Date? = runCatching { format("EEE, dd MMM yyyy HH:mm:ss zzz").parse(value) }.getOrNull()

    /**
     * The server's clock less the device's in ms, or 0 when there is no server date or the two
     * differ by no more than the tolerance.
     */
    fun getTimeDrift(serverDate: Date?, currentDate: String, toleranceMs: Long): Long {
        val device = toDate(currentDate) ?: return 0
        val drift = (serverDate ?: return 0).time - device.time
        return if (abs(drift) <= toleranceMs) 0 else drift
    }

    fun isSameDay(a: Date, b: Date): Boolean {
        val first = calendar(a)
        val second = calendar(b)
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }

    fun isYesterday(date: Date): Boolean = isSameDay(date, calendar(Date()).apply { add(Calendar.DAY_OF_YEAR, -1) }.time)

    private fun calendar(date: Date) = Calendar.getInstance().apply { time = date }
}
