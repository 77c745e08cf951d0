package app.events

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

/**
 * Passes the environment's current identity to the data store's identity reset.
 */
internal class IdentityReset(
    private val eventTracker: EventTracker,
    private val state: EnvironmentState
) {
    /**
     * Sends the state's identity as it is; unlike UserIdentityUpdater, an empty identity is not
     * turned into null.
     */
    operator fun invoke() {
        val dataStore = eventTracker.dataStoreSdkOperations

        val environmentId = state.envId
        val userId = state.userId
        val identity = state.identity

        // The environment id, user id and identity all come from one state snapshot.
        dataStore.sendIdentityReset(environmentId, userId, identity)
    }
}
