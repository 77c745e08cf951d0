package transform

import java.util.Date

/**
 * What a recorded update belongs to: the environment, user and session, and its time. Messages
 * stored for the update carry it to the data store.
 */
data class TransformContext(
    val environmentId: String,
    val userId: String,
    val sessionId: String,
    val timestamp: Date
)
