package app.events

import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.CommonProtos.SessionInfo
import java.util.Date
import logging.Log2
import app.lifecycle.ActivityTracker
import app.lifecycle.EnvironmentInfo

/**
 * Signals to a Source that a session has started and logs once it is done. If ActivityTracker
 * holds a current activity, the Source is then told that this activity is in the foreground.
 */
internal class SessionStartNotifier(
    private val sourceEntry: Map.Entry<String, Source>,
    private val sessionInfo: SessionInfo,
    private val date: Date
) {
    /**
     * Runs only after onSessionStart returns, so the log line and the foreground call never come
     * before the Source has finished its session work.
     */
    suspend operator fun invoke() {
        val contractSource = sourceEntry.value
        contractSource.onSessionStart(sessionInfo.id, date, EnvironmentInfo.isForeground)
        Log2.log("Source ${sourceEntry.key} has completed all work related to session " +
            "initialization.")

        // With no current activity the foreground call is skipped.
        ActivityTracker.currentActivity?.let {
            // Uses the same date as the session start.
            contractSource.onActivityForegrounded(it, date)
        }
    }
}
