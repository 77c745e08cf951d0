package app.events

import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date
import util.ProtoConverter
import recording.State

/**
 * Prunes the session's data older than the configured retention period (in days) before the
 * given date, and removes each pruned entry from the environment manager.
 */
internal class ExpiredEventPurger(
    private val eventTracker: EventTracker,
    private val state: EnvironmentState,
    private val sessionInfo: SessionInfo,
    private val date: Date,
    private val recordingState: State
) {
    operator fun invoke() {
        val pruneService = eventTracker.dataStorePruneService

        val environmentId = state.envId
        val userId = state.userId
        val sessionId = sessionInfo.id
        // Negative offset in milliseconds, with the day count taken from recording options.
        // Example: 7 days gives 7 * -1 * 24 * 60 * 60 * 1000 = -604,800,000, so the cutoff is
        // seven days before date. The trailing 1000L makes the product a Long.
        val retentionAgeMillis =
            recordingState.options.pruningLookBackWindow * -1 * 24 * 60 * 60 * 1000L
        // The same cutoff is passed for both bounds.
        pruneService.prune(
            environmentId,
            userId,
            sessionId,
            ProtoConverter.addMillis(date, retentionAgeMillis),
            ProtoConverter.addMillis(date, retentionAgeMillis)
        ).forEach {
            // Each pruned result's first component is removed from the environment manager.
            eventTracker.environmentManager.removeEnvironment(it.first)
        }
    }
}
