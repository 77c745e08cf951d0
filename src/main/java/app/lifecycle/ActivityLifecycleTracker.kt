package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.lifecycle.EnvironmentInfo.VisibilityState.VISIBILITY_STATE_APP_BACKGROUND
import app.lifecycle.EnvironmentInfo.VisibilityState.VISIBILITY_STATE_APP_FOREGROUND
import errors.ErrorReporter
import activity.ActivityRecord

/**
 * Activity lifecycle observer that records the name of the most recently active
 * activity and reports the app's transitions between foreground and background.
 * @property activityName Name of the activity most recently active
 */
internal class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Started activities not yet stopped; 0 means none is visible.
     */
    private var startedCount = 0
    var activityName: String? = null
    /**
     * Set when an activity stops for a configuration change; the next start clears it.
     */
    private var changingConfig = false
    private var pendingForeground = false

    /**
     * Gathers the name of the current activity whenever it is created.
     */
    private fun recordActivityName(activity: Activity, savedInstanceState: Bundle?) {
        // While ErrorReporter is disabled, nothing is recorded.
        if (ErrorReporter.isDisabled()) {
            return
        }
        activityName = activity.localClassName
    }

    /**
     * These handlers do nothing; their overrides still go through the same error guard.
     */
    private fun handleResumed(activity: Activity) = Unit

    private fun handlePaused(activity: Activity?) = Unit

    private fun handleDestroyed(activity: Activity?) = Unit

    private fun handleSaveState(activity: Activity?, outState: Bundle?) = Unit

    /**
     * Updates application status with background / foreground transition.
     * @param activity The activity that triggered the state change
     */
    private fun handleStarted(activity: Activity) {
        if (ErrorReporter.isDisabled()) {
            return
        }
        // Regardless of what we do, remember the current activity
        activityName = activity.localClassName

        // A start right after a configuration-change stop is the recreated activity, so foreground
        // state and current activity are left alone.
        val wasChangingConfig = changingConfig
        changingConfig = false
        if (!wasChangingConfig) {
            // Example: A starts (0→1, foreground), B starts (1→2, pending), A stops (2→1, pending
            // cleared).
            if (startedCount == 0) {
                // No activity was started before, so the app comes to the foreground
                EnvironmentInfo.updateState(VISIBILITY_STATE_APP_FOREGROUND)
            } else {
                // Another activity is still started; only note the pending transition
                pendingForeground = true
            }

            // Regardless, take it as the most recently active one for further action(s)
            ActivityTracker.setCurrentActivity(
                ActivityRecord(
                    activity.javaClass.canonicalName ?: "",
                    activity.hashCode()
                )
            )
        }

        // Counted even for a recreated activity, to pair with the decrement in handleStopped.
        startedCount++
        // Now we wait for a stop from a different activity to prove that we really are going
        // to the background
    }

    /**
     * Updates application status with background / foreground transition.
     * @param activity The activity that triggered the state change
     */
    private fun handleStopped(activity: Activity) {
        if (ErrorReporter.isDisabled()) {
            return
        }

        // Read before the decrement so the zero check below already knows about the configuration
        // change.
        if (activity.isChangingConfigurations) {
            changingConfig = true
        }

        startedCount--
        if (startedCount == 0) {
            // A configuration change does not send the app to the background
            if (!changingConfig) {
                EnvironmentInfo.updateState(VISIBILITY_STATE_APP_BACKGROUND)
                // Forget the activity
                activityName = null
            }
        } else {
            // Once another started activity outlives this stop, the pending transition is settled.
            if (pendingForeground) {
                pendingForeground = false
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        try {
            recordActivityName(activity, savedInstanceState)
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        try {
            handleDestroyed(activity)
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            handlePaused(activity)
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            handleResumed(activity)
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        try {
            handleSaveState(activity, outState)
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        try {
            handleStarted(activity)
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        try {
            handleStopped(activity)
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }
}
