package services

import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import java.util.Date
import transform.TransformContext

/**
 * What the tracker stores: sessions, messages, and changes to users, each for its environment and
 * user, until it is uploaded.
 */
interface DataStoreSdkOperations {
    /**
     * @param noMetadataReceived True when no metadata came with the update that made the session.
     */
    fun insertSession(
        environmentState: EnvironmentState,
        userId: String,
        sessionId: String,
        timestamp: Date,
        sessionInfo: SessionInfo,
        transformContext: TransformContext,
        noMetadataReceived: Boolean
    )

    /**
     * Stores the message as it is built when this is called.
     */
    fun insertMessage(
        environmentId: String,
        userId: String,
        sessionId: String,
        timestamp: Date,
        message: Message.Builder,
        transformContext: TransformContext
    )

    /**
     * A null identity records the user with none.
     */
    fun sendIdentity(
        environmentId: String,
        userId: String,
        identity: String?,
        timestamp: Date,
        receivedMetadata: Boolean,
        sessionFromMetadata: Boolean
    )

    /**
     * Records a user update that sets the identity and marks it as a reset.
     */
    fun sendIdentityReset(environmentId: String, userId: String, identity: String)

    /**
     * Records a single property for the user as a user update.
     */
    fun sendUserProperty(environmentId: String, userId: String, name: String, value: String)

    /**
     * The in-memory store holds one value. A later call replaces one that is not yet sent,
     * whatever the environment.
     */
    fun sendEnvironmentUpdate(value: Long)

    /**
     * The in-memory provider gives the same store that uploads read and pruning drops.
     */
    interface Provider {
        fun create(): DataStoreSdkOperations
    }
}
