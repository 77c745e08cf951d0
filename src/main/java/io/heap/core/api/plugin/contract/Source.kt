package io.heap.core.api.plugin.contract

import activity.ActivityRecord
import io.heap.core.Options
import java.util.Date
import pageview.Pageview

/**
 * A plug-in that records on its own and is told of the recording's changes. Plug-ins hand their
 * sources in; the registry keeps them by [name].
 */
interface Source {
    /**
     * Sources are kept by this name, so it should stay the same for the whole life of the source.
     */
    val name: String

    /**
     * Called with the options the recording starts with.
     */
    suspend fun onStartRecording(options: Options)

    suspend fun onStopRecording()

    /**
     * @param foreground Whether the app is in the foreground as the session starts.
     */
    suspend fun onSessionStart(sessionId: String, timestamp: Date, foreground: Boolean)

    suspend fun onApplicationForegrounded(timestamp: Date?)

    suspend fun onApplicationBackgrounded(timestamp: Date?)

    suspend fun onActivityForegrounded(activityRecord: ActivityRecord, date: Date?)

    /**
     * The pageview the source has active for the session, or null.
     */
    suspend fun activePageview(sessionId: String, date: Date?): Pageview?

    /**
     * The given pageview issued again for the session, or null when it can't be.
     */
    suspend fun reissuePageview(pageview: Pageview, sessionId: String, date: Date?): Pageview?
}
