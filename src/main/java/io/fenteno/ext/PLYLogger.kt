package io.fenteno.ext

import android.util.Log

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

/**
 * Hands each message to every logger in the list; close() empties it and start() adds the Logcat
 * logger back.
 */
object PLYLogger {
    val logcat: (LogLevel, String, Throwable?) -> Unit = { level, message, throwable ->
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARN -> Log.w(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
    }

    val loggers: MutableList<(LogLevel, String, Throwable?) -> Unit> = mutableListOf(logcat)

    private const val TAG = "Fenteno"

    /**
     * withPrefix = false logs the message as it is, for payloads such as event properties.
     */
    fun d(message: String, throwable: Throwable? = null, withPrefix: Boolean = true) =
        log(LogLevel.DEBUG, if (withPrefix) "[Fenteno] $message" else message, throwable)

    fun i(message: String) = log(LogLevel.INFO, message, null)

    fun w(message: String) = log(LogLevel.WARN, message, null)

    fun e(message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, message, throwable)

    fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG) =
        log(level, message, throwable)

    private fun log(level: LogLevel, message: String, throwable: Throwable?) {
        loggers.toList().forEach { it(level, message, throwable) }
    }
}

/**
 * Logs the message with the page of the documentation that explains it.
 */
fun String.toLog(docUrl: String, level: LogLevel) = PLYLogger.internalLog("$this See $docUrl", null, level)
