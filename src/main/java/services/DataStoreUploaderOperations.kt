package services

import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.UserUpdate

/**
 * What the uploads read from the data store: what is pending for an environment, and marking it
 * sent, which drops it.
 */
interface DataStoreUploaderOperations {
    /**
     * Everything stored for the environment and not yet sent, oldest first.
     */
    fun pending(environmentId: String): Pending

    /**
     * Drops what the given pending set holds; what was stored after it was read stays.
     */
    fun markSent(pending: Pending)

    /**
     * @property environmentUpdate The environment update waiting to be sent, or null.
     */
    data class Pending(
        val environmentId: String,
        val messages: List<Message>,
        val userUpdates: List<UserUpdate>,
        val environmentUpdate: Long?
    )

    /**
     * The in-memory provider hands out the store the tracker writes to, so pending sees what was
     * inserted.
     */
    interface Provider {
        fun create(): DataStoreUploaderOperations
    }
}
