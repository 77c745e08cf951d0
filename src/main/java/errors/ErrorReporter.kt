package errors

import logging.Log2

/**
 * Takes errors that the lifecycle handlers catch. After the first report the handlers are off:
 * [isDisabled] stays true, so a fault is logged once and does not repeat on every callback.
 */
object ErrorReporter {
    /**
     * Volatile, so a report on one thread turns off the handlers' callbacks on every thread.
     */
    @Volatile
    private var disabled = false

    fun isDisabled() = disabled

    fun report(e: Throwable) {
        disabled = true
        Log2.error("Activity lifecycle tracking failed and is turned off.", throwable = e)
    }
}
