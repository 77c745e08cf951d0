package session

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date
import logging.Log2

/**
 * What is done once a session or user has changed.
 */
object SessionActions {
    /**
     * Logs the session and user that are now active.
     */
    fun update(environment: EnvironmentState, date: Date) {
        // Only logs. The environment and date are neither kept nor changed.
        Log2.debug("Session ${environment.activeSession.id} of user ${environment.userId} is active as of $date.")
    }
}
