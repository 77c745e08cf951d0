/*
 * Forwards one activity-foregrounded notice, with its record and nullable date, to a single
 * bridge.
 */
package app.events

import activity.ActivityRecord
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date

suspend fun activityForegroundBridgeNotifier(
    bridge: RuntimeBridge, activityRecord: ActivityRecord, date: Date?
) {
    bridge.onActivityForegrounded(activityRecord, date)
}
