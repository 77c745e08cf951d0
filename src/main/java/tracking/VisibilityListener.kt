package tracking

import app.lifecycle.EnvironmentInfo

/**
 * Told by EnvironmentInfo when the app's visibility changes.
 */
interface VisibilityListener {
    /**
     * Called with the state the app has just entered.
     */
    fun onVisibilityChanged(state: EnvironmentInfo.VisibilityState)
}
