/*
 * Test double that acts as both Source and RuntimeBridge. Each lifecycle callback adds one "label
 * event" string to a log, and several fakes can share that log so a test can check call order
 * across sources. The label defaults to the name, which lets fakes with equal names be told apart.
 * The pageview queries return whatever the test has set.
 */
package registry

import activity.ActivityRecord
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import pageview.Pageview

/**
 * Logs each callback as "label event"; answers with the pageviews it is given.
 */
class FakeSource(
    override val name: String,
    private val label: String = name,
    val log: MutableList<String> = mutableListOf(),
) : Source, RuntimeBridge {
    /**
     * Returned by activePageview for any session and date; it is null unless a test sets it.
     */
    var active: Pageview? = null
    /**
     * Returned by reissuePageview whatever pageview is passed in.
     */
    var reissued: Pageview? = null

    override suspend fun onStartRecording(options: Options) { log += "$label start" }
    override suspend fun onStopRecording() { log += "$label stop" }
    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foreground: Boolean) { log += "$label session $sessionId" }
    override suspend fun onApplicationForegrounded(timestamp: Date?) { log += "$label foreground" }
    override suspend fun onApplicationBackgrounded(timestamp: Date?) { log += "$label background" }
    /**
     * Logs only the activity name, so the scene's activity appears as, for example, "x1 Main".
     */
    override suspend fun onActivityForegrounded(activityRecord: ActivityRecord, date: Date?) { log += "$label ${activityRecord.name}" }
    override suspend fun activePageview(sessionId: String, date: Date?) = active
    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, date: Date?) = reissued
}
