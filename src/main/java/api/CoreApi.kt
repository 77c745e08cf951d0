/*
 * Declares the recording operations a caller drives: starting and enabling recording, tracking
 * events, pageviews and interactions, identity and session handling, event and user properties,
 * and adding or removing sources and bridges. Every operation tied to a moment takes its time as a
 * Date from the caller rather than reading the clock, so the caller decides what time is recorded.
 */
package api

import interaction.EventAction
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import pageview.Pageview
import pageview.PageviewProperties
import pageview.SourceInfo

/**
 * The recording's operations, as the facade hands them on.
 */
interface CoreApi {
    fun startRecording(envId: String, options: Options, timestamp: Date)

    fun setEnabled(enabled: Boolean)

    /**
     * sourceInfo and pageview are nullable, so an event can be tracked with neither the calling
     * library nor a pageview named.
     */
    fun track(event: String, properties: Map<String, Any>, timestamp: Date, sourceInfo: SourceInfo?, pageview: Pageview?)

    /**
     * @param pageviewId The id the new pageview gets; a new one when null.
     */
    fun trackPageview(
        properties: PageviewProperties,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        bridge: RuntimeBridge?,
        contentProperties: Any?,
        pageviewId: String? = null
    ): Pageview?

    fun trackInteraction(
        action: EventAction?,
        description: String?,
        nodes: List<Any>,
        sourceName: String?,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        cssContexts: List<Any>?,
        sourceProperties: Map<String, Any>
    )

    fun identify(identity: String, timestamp: Date)

    fun resetSession(timestamp: Date)

    fun addProperties(properties: Map<String, Any>)

    fun removeProperty(name: String)

    fun setUserProperties(properties: Map<String, Any>)

    /**
     * Both session-id calls take the time of the call and may return null, so callers must handle
     * having no session id.
     */
    fun getSessionId(timestamp: Date): String?

    fun fetchSessionId(timestamp: Date): String?

    fun getIdentity(): String?

    fun getUserId(): String?

    fun getEnvironmentId(): String?

    fun refreshEnvironment()

    fun addSource(source: Source, isDefault: Boolean, timestamp: Date)

    fun removeSource(name: String)

    fun attachBridge(bridge: RuntimeBridge)

    fun refreshBridge(bridge: RuntimeBridge, timestamp: Date)
}
