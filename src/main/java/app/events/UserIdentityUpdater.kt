package app.events

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date
import recording.Outcomes

/**
 * Sends the current identity of the environment to the data store; an empty identity is sent
 * as null.
 */
internal class UserIdentityUpdater(
    private val eventTracker: EventTracker,
    private val state: EnvironmentState,
    private val date: Date,
    private val outcomes: Outcomes
) {
    /**
     * Sends the identity stored in the environment state; nothing is validated here.
     */
    operator fun invoke() {
        val dataStore = eventTracker.dataStoreSdkOperations

        val environmentId = state.envId
        val userId = state.userId
        val identity = state.identity

        dataStore.sendIdentity(
            environmentId,
            userId,
            identity.ifEmpty { null },
            date,
            outcomes.receivedMetadata,
            outcomes.receivedMetadata
        )
    }
}
