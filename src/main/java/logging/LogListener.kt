package logging

/**
 * Receives log messages, for example to hand them on to another runtime.
 */
interface LogListener {
    /**
     * source and throwable are null when the message has none.
     */
    fun log(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?)
}
