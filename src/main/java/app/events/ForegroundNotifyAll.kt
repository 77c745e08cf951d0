/*
 * Tells every source and then every bridge that the application was foregrounded, blocking the
 * caller until each call returns.
 */
package app.events

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import kotlinx.coroutines.runBlocking
import java.util.Date

class ForegroundNotifyAll(
    private val sources: List<Source>,
    private val bridges: Set<RuntimeBridge>,
    private val date: Date?
) : () -> Unit {
    override fun invoke() {
        // Sources run in list order; a throw skips all later notices.
        for (source in sources) {
            runBlocking { foregroundSourceNotifier(source, date) }
        }
        for (bridge in bridges) {
            runBlocking { foregroundBridgeNotifier(bridge, date) }
        }
    }
}
