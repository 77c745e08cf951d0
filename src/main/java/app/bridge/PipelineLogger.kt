/*
 * Forwards the bridge's debug and error messages to Log2, but only while the enabled switch is on.
 */
package app.bridge

import logging.Log2

internal class PipelineLogger {
    var enabled = true

    fun logDebug(message: String, source: String? = null, throwable: Throwable? = null) {
        if (enabled) {
            Log2.debug(message, source, throwable)
        }
    }

    fun logError(message: String, source: String? = null, throwable: Throwable? = null) {
        if (enabled) {
            Log2.error(message, source, throwable)
        }
    }
}
