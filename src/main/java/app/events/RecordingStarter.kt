package app.events

import io.heap.core.api.plugin.contract.Source
import java.util.Date
import activity.ActivityRecord
import recording.Outcomes
import recording.State

/**
 * Notifies a Source that recording has started. Unless a session was created, the Source is then
 * told that the application (when in the foreground) and the current activity are in the
 * foreground.
 */
internal class RecordingStarter(
    private val sourceEntry: Map.Entry<String, Source>,
    private val state: State,
    private val outcomes: Outcomes,
    private val foreground: Boolean,
    private val date: Date,
    private val activityRecord: ActivityRecord?
) {
    suspend operator fun invoke() {
        val contractSource = sourceEntry.value
        contractSource.onStartRecording(state.options)

        // When a session was created, the foreground calls are skipped here; the session start
        // path tells the Source about the current activity instead.
        if (outcomes.sessionCreated) {
            return
        }

        // The application is reported in the foreground only if the caller says so.
        if (foreground) {
            contractSource.onApplicationForegrounded(date)
        }

        // With no activity record, onActivityForegrounded is not called.
        activityRecord?.let {
            contractSource.onActivityForegrounded(it, date)
        }
    }

}
