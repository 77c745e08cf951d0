/*
 * Sends one user-property call per map entry, each tagged with the state's environment and user
 * ids.
 */
package app.events

import recording.State

class SetUserPropertiesAction(
    private val properties: Map<String, String>,
    private val tracker: EventTracker,
    private val state: State
) : () -> Unit {
    override fun invoke() {
        // An empty map sends nothing.
        for ((key, value) in properties) {
            tracker.dataStoreSdkOperations.sendUserProperty(
                state.environment.envId,
                state.environment.userId,
                key,
                value
            )
        }
    }
}
