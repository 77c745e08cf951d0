package app.lifecycle

import io.heap.core.common.proto.TrackProtos
import logging.Log2
import tracking.VisibilityListener
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Provides access to various facts about the runtime environment where the agent is
 * running.
 *
 * Currently this only provides information about the app state.
 */
object EnvironmentInfo {

    /**
     * The current visibility state of the app.
     *
     * NOTE: Modifications to the value and access to the wait set must be thread safe.
     */
    private var state = VisibilityState.VISIBILITY_STATE_UNKNOWN
    /**
     * Guarded by lock; every add, remove and notification happens under it.
     */
    private val listeners = mutableSetOf<VisibilityListener>()
    /**
     * Fair lock: waiting threads get it in arrival order, so concurrent updateState calls publish
     * in the order they queued.
     */
    private val lock = ReentrantLock(true)

    /**
     * Returns true if the app is currently in the foreground.
     */
    val isForeground: Boolean
        get() = currentState == VisibilityState.VISIBILITY_STATE_APP_FOREGROUND

    /**
     * The last known visibility of the app.
     *
     * @return the current (or last known) visibility state of the app.
     */
    val currentState: VisibilityState
        get() = state

    /**
     * Runs the given block of code while holding the instance lock.
     */
    private fun runLocked(block:()->Unit) {
        lock.withLock(block)
    }

    /**
     * Includes the specified listener in the set to be notified when the app visibility
     * changes.
     */
    fun addListener(listener: VisibilityListener) {
        runLocked {
            listeners += listener
        }
    }

    /**
     * Updates the app visibility state and notifies the listeners when it has changed.
     */
    internal fun updateState(visibilityState: VisibilityState) {
        runLocked {
            // A repeated state is dropped, so listeners only hear real transitions; a second
            // FOREGROUND after FOREGROUND notifies nobody.
            if (visibilityState != state) {
                state = visibilityState
                if (listeners.isNotEmpty()) {
                    Log2.log("Publishing change in app visibility state: $visibilityState")
                }
                // Listeners run on the updating thread with the lock held, so a slow listener
                // delays other updates and any add or remove.
                listeners.iterator().forEach { listener: VisibilityListener ->
                    listener.onVisibilityChanged(state)
                }
            }
        }
    }

    /**
     * Removes the specified visibility listener from the wait set.
     */
    fun removeListener(listener: VisibilityListener) {
        runLocked {
            listeners -= listener
        }
    }

    /**
     * The set of values to denote the current visibility state of the app.
     *
     * @property protoValue the Proto mapping that corresponds to this visibility state
     */
    enum class VisibilityState(val protoValue: TrackProtos.Event.AppVisibility) {
        /**
         * The initial state of the app.
         */
        VISIBILITY_STATE_UNKNOWN(TrackProtos.Event.AppVisibility.APP_VISIBILITY_UNKNOWN_UNSPECIFIED),

        /**
         * Indicates that the app has entered the foreground.
         */
        VISIBILITY_STATE_APP_FOREGROUND(TrackProtos.Event.AppVisibility.APP_VISIBILITY_FOREGROUNDED),

        /**
         * Indicates that the app has entered the background.
         */
        VISIBILITY_STATE_APP_BACKGROUND(TrackProtos.Event.AppVisibility.APP_VISIBILITY_BACKGROUNDED),
    }
}
