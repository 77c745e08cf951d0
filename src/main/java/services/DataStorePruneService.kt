package services

import java.util.Date

/**
 * Drops stored data that has grown too old.
 */
interface DataStorePruneService {
    /**
     * Drops sessions and messages older than messageCutoff and user changes older than userCutoff,
     * keeping the given session's sessions and messages and the given user's changes.
     *
     * @return An (environment id, user id) pair for each user of an environment that this left
     * with nothing stored.
     */
    fun prune(
        environmentId: String,
        userId: String,
        sessionId: String,
        messageCutoff: Date,
        userCutoff: Date
    ): List<Pair<String, String>>

    /**
     * The in-memory provider returns the same store from every create.
     */
    interface Provider {
        fun create(): DataStorePruneService
    }
}
