/*
 * Validates an event name, then extends the session and returns its update results unless the
 * state is still the default; rejections log and return null.
 */
package app.events

import logging.Log2
import recording.State
import recording.UpdateResults
import java.util.Date

class TrackEventLambda(
    private val name: String,
    private val tracker: EventTracker,
    private val date: Date
) : () -> UpdateResults? {
    override fun invoke(): UpdateResults? {
        if (name.isEmpty()) {
            Log2.warn("Event name is empty. Ignoring call to Heap.track.")
            return null
        }
        // length counts UTF-16 code units: 1024 passes, 1025 fails.
        if (name.length > 1024) {
            Log2.warn("Event name is too long, exceeds 1024 UTF-16 code units. Ignoring call to Heap.track.")
            return null
        }
        val updateResults = tracker.environmentManager.extendSession(true, date)
        // Checked after extendSession, so extendSession has already run when this returns null.
        if (tracker.environmentManager.getState() == State.getDefault()) {
            Log2.warn("No current environment loaded. Event will not be tracked.")
            return null
        }
        return updateResults
    }
}
