package app.lifecycle

import activity.ActivityRecord

/**
 * Keeps track of the currently active activity.
 */
internal object ActivityTracker {
    private val listeners = mutableSetOf<ActivityTracker.ActivityListener>()

    /**
     * Null until setCurrentActivity is first called.
     */
    private var current: ActivityRecord? = null

    /**
     * The current activity.
     */
    val currentActivity: ActivityRecord?
        get() = current

    /**
     * Interface to receive notifications about activity change events.
     */
    interface ActivityListener {
        /**
         * Called when the tracked activity changes.
         *
         * @param activity The ActivityRecord being observed.
         */
        fun onActivityChanged(activity: ActivityRecord)
    }

    /**
     * Adds a new activity listener.
     *
     * @param listener the activity change handler.
     */
    fun addListener(listener: ActivityListener) {
        // The listener set is its own monitor for add, remove and notify.
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    /**
     * Removes a previously added activity listener.
     *
     * @param listener the activity change handler to remove.
     */
    fun removeListener(listener: ActivityListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    /**
     * Sets the current activity.
     *
     * @param activity The new current activity.
     */
    fun setCurrentActivity(activity: ActivityRecord) {
        // Listeners are notified before current changes, so inside onActivityChanged
        // currentActivity still returns the previous activity.
        synchronized(listeners) {
            listeners.forEach {
                it.onActivityChanged(activity)
            }
        }
        current = activity
    }
}
