package app.events

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.common.proto.CommonProtos.SessionInfo
import java.util.Date
import app.lifecycle.ActivityTracker
import app.lifecycle.EnvironmentInfo

/**
 * Signals to a RuntimeBridge that a session has started. If ActivityTracker holds a current
 * activity, the RuntimeBridge is then told that this activity is in the foreground.
 */
internal class BridgeSessionStartNotifier(
    private val bridge: RuntimeBridge,
    private val sessionInfo: SessionInfo,
    private val date: Date
) {
    /**
     * Same order as the Source path: session start first, then the foreground activity, both
     * stamped with one date.
     */
    suspend operator fun invoke() {
        bridge.onSessionStart(sessionInfo.id, date, EnvironmentInfo.isForeground)
        // Nothing is sent when ActivityTracker has no current activity.
        ActivityTracker.currentActivity?.let { bridge.onActivityForegrounded(it, date) }
    }
}
