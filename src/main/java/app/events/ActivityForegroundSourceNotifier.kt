/*
 * Forwards one activity-foregrounded notice, with its record and nullable date, to a source.
 */
package app.events

import activity.ActivityRecord
import io.heap.core.api.plugin.contract.Source
import java.util.Date

suspend fun activityForegroundSourceNotifier(source: Source, activityRecord: ActivityRecord, date: Date?) {
    source.onActivityForegrounded(activityRecord, date)
}
