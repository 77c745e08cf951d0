/*
 * Fans one activity-foregrounded notice out to every given source, then to every given bridge,
 * blocking the calling thread until all calls finish.
 */
package app.events

import activity.ActivityRecord
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import kotlinx.coroutines.runBlocking
import java.util.Date

class ActivityForegroundNotifyAll(
    private val sources: List<Source>,
    private val bridges: Set<RuntimeBridge>,
    private val activityRecord: ActivityRecord,
    private val date: Date?
) : () -> Unit {
    override fun invoke() {
        for (source in sources) {
            // Each call gets its own runBlocking, so a throw here stops all later notices.
            runBlocking { activityForegroundSourceNotifier(source, activityRecord, date) }
        }
        for (bridge in bridges) {
            runBlocking {
                activityForegroundBridgeNotifier(
                    bridge, activityRecord, date
                )
            }
        }
    }
}
