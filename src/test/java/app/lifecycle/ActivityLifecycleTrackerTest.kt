/*
 * Checks that an ActivityLifecycleTracker registered on the Robolectric application turns activity
 * lifecycle events into EnvironmentInfo visibility changes and ActivityTracker activity changes,
 * by recording what each listener receives. EnvironmentInfo, ActivityTracker and ErrorReporter
 * keep their state across tests. The test therefore sets the visibility to background first, and
 * its finally block clears ErrorReporter's static disabled field.
 */
package app.lifecycle

import activity.ActivityRecord
import android.app.Activity
import app.lifecycle.EnvironmentInfo.VisibilityState
import errors.ErrorReporter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tracking.VisibilityListener

@RunWith(RobolectricTestRunner::class)
class ActivityLifecycleTrackerTest {
    @Test
    fun tracksVisibilityAndTheCurrentActivity() {
        // Starting from background makes the first activity start a real change to foreground,
        // whatever an earlier test left behind.
        EnvironmentInfo.updateState(VisibilityState.VISIBILITY_STATE_APP_BACKGROUND)
        // The tracker is registered on the application, so every activity built below reaches it
        // without further wiring.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        val states = mutableListOf<VisibilityState>()
        // Each activity change as (new activity, current activity while the listener runs).
        val changes = mutableListOf<Pair<Int, Int?>>()
        EnvironmentInfo.addListener(object : VisibilityListener {
            override fun onVisibilityChanged(state: VisibilityState) { states += state }
        })
        ActivityTracker.addListener(object : ActivityTracker.ActivityListener {
            override fun onActivityChanged(activity: ActivityRecord) {
                // The current activity is read while the listener runs. The assertion on the
                // second change expects the first activity's hash there, so listeners are called
                // before currentActivity is replaced.
                changes += activity.hash to ActivityTracker.currentActivity?.hash
            }
        })

        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        val firstHash = first.get().hashCode()
        val secondHash = second.get().hashCode()
        // Two starts give a single foreground state: starting the second activity while already in
        // the foreground adds nothing.
        assertEquals(listOf(VisibilityState.VISIBILITY_STATE_APP_FOREGROUND), states)
        assertEquals(listOf(firstHash, secondHash), changes.map { it.first })
        assertEquals(firstHash, changes[1].second)

        // Stopping the first activity adds no state because the second is still started.
        first.pause().stop()
        // The last started activity goes through a configuration change: still in the foreground.
        second.recreate()
        // The recreated instance is not announced as a new activity, so both counts stay as they
        // were.
        assertEquals(1, states.size)
        assertEquals(2, changes.size)
        second.pause().stop()
        // Stopping the last started activity is what moves the app to the background.
        assertEquals(VisibilityState.VISIBILITY_STATE_APP_BACKGROUND, states.last())

        try {
            // After an error is reported, setting up a new activity adds neither a visibility
            // state nor an activity change.
            ErrorReporter.report(IllegalStateException("test"))
            Robolectric.buildActivity(Activity::class.java).setup()
            assertEquals(2, states.size)
            assertEquals(2, changes.size)
        } finally {
            // ErrorReporter is one object for the whole test run.
            ErrorReporter::class.java.getDeclaredField("disabled").apply { isAccessible = true }
                .setBoolean(null, false)
        }
    }
}
