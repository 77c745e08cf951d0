/*
 * Tells one bridge the application was foregrounded, with nullable date.
 */
package app.events

import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date

suspend fun foregroundBridgeNotifier(bridge: RuntimeBridge, date: Date?) {
    bridge.onApplicationForegrounded(date)
}
