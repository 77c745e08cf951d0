package app.events

import recording.State

/**
 * Sends an environment update to the data store, based on the current recording options.
 */
internal class EnvironmentUpdater(
    private val eventTracker: EventTracker,
    private val state: State
) {
    /**
     * The update carries only state.options.environmentUpdateValue.
     */
    operator fun invoke() {
        eventTracker.dataStoreSdkOperations.sendEnvironmentUpdate(
            state.options.environmentUpdateValue
        )
    }
}
