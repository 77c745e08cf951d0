package logging

import android.util.Log

/**
 * The library's logger. Messages at [logLevel] or more severe go to the Android log, prefixed
 * with their source when one is given.
 */
object Log2 {
    private const val TAG = "Heap"

    /**
     * Volatile, so a level set on one thread is seen by loggers on others.
     */
    @Volatile
    var logLevel: LogLevel = LogLevel.INFO

    fun error(message: String, source: String? = null, throwable: Throwable? = null) =
        write(LogLevel.ERROR, message, source, throwable)

    fun warn(message: String, source: String? = null, throwable: Throwable? = null) =
        write(LogLevel.WARN, message, source, throwable)

    fun info(message: String, source: String? = null, throwable: Throwable? = null) =
        write(LogLevel.INFO, message, source, throwable)

    fun debug(message: String, source: String? = null, throwable: Throwable? = null) =
        write(LogLevel.DEBUG, message, source, throwable)

    fun trace(message: String, source: String? = null, throwable: Throwable? = null) =
        write(LogLevel.TRACE, message, source, throwable)

    /**
     * The text is only built when trace messages are logged.
     */
    fun trace(message: () -> String) {
        if (isLogged(LogLevel.TRACE)) write(LogLevel.TRACE, message(), null, null)
    }

    /**
     * Logs a plain message at the debug level.
     */
    fun log(message: String) = debug(message)

    /**
     * A lower ordinal is more severe. With INFO, for example, WARN passes and DEBUG does not. NONE
     * as logLevel blocks everything, and a NONE message never passes.
     */
    private fun isLogged(level: LogLevel) = logLevel != LogLevel.NONE && level <= logLevel

    private fun write(level: LogLevel, message: String, source: String?, throwable: Throwable?) {
        if (!isLogged(level)) return
        // TRACE falls to VERBOSE. NONE never gets here, because isLogged rejects it.
        val priority = when (level) {
            LogLevel.ERROR -> Log.ERROR
            LogLevel.WARN -> Log.WARN
            LogLevel.INFO -> Log.INFO
            LogLevel.DEBUG -> Log.DEBUG
            else -> Log.VERBOSE
        }
        // The stack trace goes on a new line after the message.
        val text = (if (source != null) "[$source] $message" else message) +
            (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: "")
        Log.println(priority, TAG, text)
    }
}
