package io.heap.core.api.plugin.contract

import activity.ActivityRecord
import io.heap.core.Options
import java.util.Date
import pageview.Pageview

/**
 * A cross-platform runtime's link to the recording: the same callbacks a [Source] gets, without
 * a name or an active pageview.
 */
interface RuntimeBridge {
    /**
     * Called with the options recording starts with.
     */
    suspend fun onStartRecording(options: Options)

    suspend fun onStopRecording()

    /**
     * foreground tells whether the app is in the foreground as the session starts.
     */
    suspend fun onSessionStart(sessionId: String, timestamp: Date, foreground: Boolean)

    suspend fun onApplicationForegrounded(timestamp: Date?)

    suspend fun onApplicationBackgrounded(timestamp: Date?)

    suspend fun onActivityForegrounded(activityRecord: ActivityRecord, date: Date?)

    /**
     * The given pageview issued again for the session, or null when it can't be.
     */
    suspend fun reissuePageview(pageview: Pageview, sessionId: String, date: Date?): Pageview?
}
