/*
 * Exposes the Heap SDK to a message-based caller: invokeBridgeMethod maps a method name and an
 * argument map onto Heap calls. Each argument is read by a helper reader that receives the shared
 * PipelineLogger. Pageviews created through trackPageview are kept in a PageCache under random
 * UUID keys, so later track, trackInteraction and reissuePageview calls can refer to them by key.
 * As a RuntimeBridge, it also receives session, foreground, background and recording events from
 * the Heap runtime, forwards them through callDelegate, and catches and logs any failure.
 * LogBridge turns log levels into strings and lets the caller write to or configure Log2.
 */
package app.bridge

import android.content.Context
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import logging.LogListener
import logging.LogLevel
import logging.Log2
import pageview.Pageview
import activity.ActivityRecord
import java.util.Date
import java.util.UUID
import kotlin.coroutines.suspendCoroutine

internal class HeapBridge(
    private val context: Context
) : RuntimeBridge, LogListener {
    /**
     * Shared by every argument reader and by the error handling in the runtime callbacks; its
     * enabled flag decides whether those diagnostics reach Log2.
     */
    private val pipelineLogger = PipelineLogger()
    /**
     * Holds pageviews under the string keys handed out by trackPageview; track, trackInteraction
     * and reissuePageview look pageviews up here by key.
     */
    private val pageviewCache = PageCache()
    private val deadKeyTracker = DeadKeyTracker()

    var timeoutMillis: Long = 5_000

    /**
     * Holds no state, so level conversion and log forwarding need no bridge instance; callers pass
     * in the logger to use for argument errors.
     */
    object LogBridge {
        /**
         * Maps each LogLevel to its lowercase name, so WARN becomes "warn". With no argument it
         * reports the current Log2 level, which is what heapLogger_logLevel returns.
         */
        fun levelToString(logLevel: LogLevel = Log2.logLevel): String {
            return when (logLevel) {
                LogLevel.ERROR -> "error"
                LogLevel.WARN -> "warn"
                LogLevel.INFO -> "info"
                LogLevel.DEBUG -> "debug"
                LogLevel.TRACE -> "trace"
                LogLevel.NONE -> "none"
            }
        }

        /**
         * Reads a level, a message and an optional source, then writes to Log2 at that level. NONE
         * falls into the else branch and writes nothing. The method always returns null, so the
         * caller gets an empty result.
         */
        fun sendLog(arguments: Map<String, Any?>, pipelineLogger: PipelineLogger): Any? {
            val logLevel = arguments.logLevelArgument("heapLogger_log", pipelineLogger)
            val message = arguments.stringArgument(
                "message",
                "HeapBridgeSupport.heapLogger_log received an invalid message and will not complete the bridged method call.",
                pipelineLogger
            )
            val source = arguments.optionalStringArgument(
                "source",
                "HeapBridgeSupport.heapLogger_log received an invalid message and will not complete the bridged method call.",
                pipelineLogger
            )
            when(logLevel) {
                LogLevel.TRACE -> Log2.trace(message, source)
                LogLevel.DEBUG -> Log2.debug(message, source)
                LogLevel.INFO -> Log2.info(message, source)
                LogLevel.WARN -> Log2.warn(message, source)
                LogLevel.ERROR -> Log2.error(message, source)
                else -> {}
            }
            return null
        }

        /**
         * Assigns the level on Log2 itself rather than on this bridge, so the new level applies to
         * all later Log2 output and not only to bridge messages.
         */
        fun setLogLevel(arguments: Map<String, Any?>, pipelineLogger: PipelineLogger): Any? {
            Log2.logLevel = arguments.logLevelArgument("heapLogger_log", pipelineLogger)
            return null
        }
    }

    override fun log(
        logLevel: LogLevel,
        message: String,
        source: String?,
        throwable: Throwable?
    ) {
        // A throwable is appended after a blank line using its toString, so message "x" with a
        // bare IOException becomes "x", a blank line, then "java.io.IOException".
        val logMessage = if(throwable != null) {
            "$message\n\n$throwable"
        } else {
            message
        }
        // Builds a map in the same shape that sendLog reads: a level string, the message and, only
        // when one is given, a source.
        val arguments = mutableMapOf<String, Any?>(
            "logLevel" to LogBridge.levelToString(logLevel),
            "message" to logMessage,
        )
        source?.let {
            arguments["source"] = it
        }
    }

    // region Bridged methods

    fun addEventProperties(arguments: Map<String, Any?>): Any? {
        // Properties come from the "properties" entry; the message string is handed to the reader
        // to describe that entry being invalid.
        Heap.addEventProperties(
            arguments.propertiesArgument(
                "properties",
                "HeapBridgeSupport.addEventProperties received invalid properties and will not complete the bridged method call.",
                pipelineLogger
            )
        )
        return null
    }

    fun addUserProperties(arguments: Map<String, Any?>): Any? {
        // Reads its argument the same way as addEventProperties, but the properties are passed to
        // Heap.addUserProperties.
        Heap.addUserProperties(
            arguments.propertiesArgument(
                "properties",
                "HeapBridgeSupport.addUserProperties received invalid properties and will not complete the bridged method call.",
                pipelineLogger
            )
        )
        return null
    }

    fun clearEventProperties(): Any? {
        Heap.clearEventProperties()
        return null
    }

    fun fetchSessionId(): Any? {
        return Heap.fetchSessionId()
    }

    fun identify(arguments: Map<String, Any?>): Any? {
        Heap.identify(
            arguments.stringArgument(
                "identity",
                "HeapBridgeSupport.identify received an invalid identity and will not complete the bridged method call.",
                pipelineLogger
            )
        )
        return null
    }

    fun removeEventProperty(arguments: Map<String, Any?>): Any? {
        Heap.removeEventProperty(
            arguments.stringArgument(
                "name",
                "HeapBridgeSupport.removeEventProperty received an invalid property name and will not complete the bridged method call.",
                pipelineLogger
            )
        )
        return null
    }

    fun resetIdentity(): Any? {
        Heap.resetIdentity()
        return null
    }

    fun startRecording(arguments: Map<String, Any?>): Any? {
        // environmentId is read under a fixed key, while options are read from the whole argument
        // map rather than from a single entry; recording uses the Context given at construction.
        val environmentId = arguments.stringArgument(
            "environmentId",
            "HeapBridgeSupport.startRecording received an invalid environmentId and will not complete the bridged method call.",
            pipelineLogger
        )
        val options = arguments.optionsArgument(pipelineLogger)
        Heap.startRecording(context, environmentId, options)
        return null
    }

    fun stopRecording(arguments: Map<String, Any?>): Any? {
        // A missing deleteUser entry falls back to false, so the user is deleted only when the
        // caller asks for it.
        val deleteUser = arguments.booleanArgument("deleteUser", false)
        Heap.stopRecording(deleteUser)
        return null
    }

    fun track(arguments: Map<String, Any?>): Any? {
        // The event name and properties use fixed keys. The timestamp, source info and pageview
        // readers are given the method name, and the pageview is resolved against pageviewCache
        // from a key that trackPageview handed out.
        Heap.track(
            arguments.stringArgument(
                "event",
                "HeapBridgeSupport.track received an invalid event name will not complete the bridged method call.",
                pipelineLogger
            ),
            arguments.propertiesArgument(
                "properties",
                "HeapBridgeSupport.track received invalid properties and will not complete the bridged method call.",
                pipelineLogger
            ),
            arguments.timestampArgument("track", pipelineLogger),
            arguments.sourceInfoArgument("track", pipelineLogger),
            arguments.pageviewArgument("track", pageviewCache, pipelineLogger)
        )
        return null
    }

    fun trackInteraction(arguments: Map<String, Any?>): Any? {
        // The target reader returns a pair; the first part is an interaction target object and the
        // second is a selector used when that object is null.
        val (interactionTarget, targetSelector) = arguments.interactionTargetArgument("trackInteraction", pipelineLogger)
        val interactionType = arguments.interactionTypeArgument("trackInteraction", pipelineLogger)
        val callbackName = arguments.optionalStringArgument(
            "callbackName",
            "HeapBridgeSupport.trackInteraction received an invalid callback name and will not complete the bridged method call.",
            pipelineLogger
        )
        val timestamp = arguments.timestampArgument("trackInteraction", pipelineLogger)
        val sourceInfo = arguments.sourceInfoArgument("trackInteraction", pipelineLogger)
        val pageview = arguments.pageviewArgument("trackInteraction", pageviewCache, pipelineLogger)
        val sourceProperties = arguments.propertiesArgument(
            "sourceProperties",
            "HeapBridgeSupport.trackInteraction received invalid source properties and will not complete the bridged method call",
            pipelineLogger
        )
        // Exactly one Heap.trackInteraction overload is called: the one taking the target object
        // when it is present, otherwise the one taking the selector.
        if (interactionTarget != null) {
            Heap.trackInteraction(
                interactionTarget,
                interactionType,
                callbackName,
                timestamp,
                sourceInfo,
                pageview,
                sourceProperties = sourceProperties
            )
        } else {
            Heap.trackInteraction(
                targetSelector,
                interactionType,
                callbackName,
                timestamp,
                sourceInfo,
                pageview,
                sourceProperties = sourceProperties
            )
        }
        return null
    }

    /**
     * Always returns a map, so the caller learns which cache keys are gone and, when a pageview is
     * recorded, its new key and session.
     */
    fun trackPageview(arguments: Map<String, Any?>): Map<String, Any?> {
        // The key is created before calling Heap so that the same UUID serves both as the
        // pageview's uuid and as its cache key.
        val pageviewKey = UUID.randomUUID().toString()

        val properties = arguments.pageviewPropertiesArgument("trackPageview", pipelineLogger)
        val timestamp = arguments.timestampArgument("trackPageview", pipelineLogger)
        val sourceInfo = arguments.sourceInfoArgument("track", pipelineLogger)
        val deadKeys = arguments.stringListArgument(
            "deadKeys",
            "HeapBridgeSupport.trackPageview received an invalid list of dead keys and will not complete the bridged method call.",
            pipelineLogger
        )

        // Keys the caller reports as dead are dropped from the cache first, whether or not the new
        // pageview ends up being recorded.
        val removedKeys = pageviewCache.removeKeys(deadKeys)
        // When Heap returns no pageview, only the keys removed so far are reported, and nothing
        // new is cached or keyed.
        val pageview = Heap.trackPageview(
            properties,
            timestamp,
            sourceInfo,
            pageviewUuid = pageviewKey
        ) ?: return mapOf("removedKeys" to removedKeys)
        // Caching the new pageview may evict others, and their keys join the removed ones; dead
        // key a plus evicted key b are reported together as removedKeys.
        val newRemovedKeys = pageviewCache.putAndEvict(pageview, pageviewKey)

        return mapOf(
            "pageviewKey" to pageviewKey,
            "sessionId" to pageview.sessionId,
            "removedKeys" to removedKeys + newRemovedKeys
        )
    }

    // region Heap getters

    fun environmentId(): Any? {
        return Heap.getEnvironmentId()
    }

    fun identity(): Any? {
        return Heap.getIdentity()
    }

    fun sessionId(): Any? {
        return Heap.getSessionId()
    }

    fun userId(): Any? {
        return Heap.getUserId()
    }

    // endregion

    // region Delegate calls

    // No delegate is attached, so every call fails with an error.
    suspend fun callDelegate(method: String, arguments: Map<String, Any?>): Any? {
        // The continuation is resumed at once with a failure, so an awaiting caller has that
        // Throwable thrown at its suspension point.
        return suspendCoroutine { continuation ->
            continuation.resumeWith(Result.failure(Throwable("No delegate")))
        }
    }

    // endregion

    // endregion

    fun invokeBridgeMethod(method: String, arguments: Map<String, Any?>): Any? {
        // Dispatches on the exact method name, and each handler's return value becomes the result;
        // calls that only act return null, and the two attach names return false.
        return run {
            when (method) {
                "addEventProperties" -> addEventProperties(arguments)
                "addUserProperties" -> addUserProperties(arguments)
                "attachLogChannel" -> false
                "attachRuntimeBridge" -> false
                "clearEventProperties" -> clearEventProperties()
                "environmentId" -> environmentId()
                "fetchSessionId" -> fetchSessionId()
                "heapLogger_log" -> LogBridge.sendLog(arguments, pipelineLogger)
                "heapLogger_logLevel" -> LogBridge.levelToString()
                "heapLogger_setLogLevel" -> LogBridge.setLogLevel(arguments, pipelineLogger)
                "identify" -> identify(arguments)
                "identity" -> identity()
                "removeEventProperty" -> removeEventProperty(arguments)
                "resetIdentity" -> resetIdentity()
                "sessionId" -> sessionId()
                "startRecording" -> startRecording(arguments)
                "stopRecording" -> stopRecording(arguments)
                "track" -> track(arguments)
                "trackInteraction" -> trackInteraction(arguments)
                "trackPageview" -> trackPageview(arguments)
                "userId" -> userId()
                else -> {
                    // Unknown names are logged at debug level and then UnknownMethodException is
                    // thrown, so the caller sees a failure rather than a null result.
                    pipelineLogger.logDebug("HeapBridgeSupport received an unknown method invocation: $method.")
                    throw UnknownMethodException()
                }
            }
        }
    }

    // region RuntimeBridge callbacks

    override suspend fun onSessionStart(
        sessionId: String,
        timestamp: Date,
        foreground: Boolean
    ) {
        // The Date goes across as epoch milliseconds from Date.time. Any failure from the delegate
        // is logged and swallowed, so this suspend call returns normally to the Heap runtime.
        try {
            val arguments = mapOf(
                "sessionId" to sessionId,
                "javascriptEpochTimestamp" to timestamp.time,
                "foregrounded" to foreground
            )
            callDelegate("sessionDidStart", arguments)
        } catch (error: Throwable) {
            pipelineLogger.logError("Runtime bridge threw an error while handling session start.", throwable = error)
        }
    }

    override suspend fun onActivityForegrounded(
        activityRecord: ActivityRecord,
        date: Date?
    ) {
    }

    /**
     * Returns null whenever no cached replacement can be found: the old pageview has no cache key,
     * the delegate result is not a String, or the returned key is unknown. Errors are logged, not
     * thrown.
     */
    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, date: Date?): Pageview? {
        try {
            val pageviewKey = pageviewCache.findKey(pageview) ?: return null
            val arguments = mapOf(
                "pageviewKey" to pageviewKey,
                "sessionId" to sessionId,
                "javascriptEpochTimestamp" to date?.time
            )
            val result = callDelegate("reissuePageview", arguments)

            val newPageviewKey = result as? String ?: return null
            // The delegate's answer must be a key that an earlier trackPageview put in the cache;
            // any other key is logged as an error and yields null.
            val newPageView = pageviewCache[newPageviewKey]
            if (newPageView == null) {
                pipelineLogger.logError("Runtime bridge returned an unknown pageview key from reissuePageview.")
            }

            return newPageView
        } catch (error: Throwable) {
            pipelineLogger.logError(
                "Runtime bridge threw an error while attempting to reissue a pageview.",
                throwable = error
            )
            return null
        }
    }

    override suspend fun onApplicationForegrounded(timestamp: Date?) {
        try {
            // A null timestamp is sent as a null entry rather than being left out of the map.
            val arguments = mapOf(
                "javascriptEpochTimestamp" to timestamp?.time
            )
            callDelegate("applicationDidEnterForeground", arguments)
        } catch (error: Throwable) {
            pipelineLogger.logError(
                "Runtime bridge threw an error while handling application foregrounding.",
                throwable = error
            )
        }
    }

    override suspend fun onApplicationBackgrounded(timestamp: Date?) {
        try {
            val arguments = mapOf(
                "javascriptEpochTimestamp" to timestamp?.time
            )
            callDelegate("applicationDidEnterBackground", arguments)
        } catch (error: Throwable) {
            pipelineLogger.logError(
                "Runtime bridge threw an error while handling application backgrounding.",
                throwable = error
            )
        }
    }

    override suspend fun onStartRecording(options: Options) {
        try {
            // Options cross the bridge in their map form, under the single "options" entry.
            val arguments = mapOf(
                "options" to options.toMap()
            )
            callDelegate("didStartRecording", arguments)
        } catch (error: Throwable) {
            pipelineLogger.logError("Runtime bridge threw an error while handling start recording.", throwable = error)
        }
    }

    override suspend fun onStopRecording() {
        try {
            val arguments = emptyMap<String, Any>()
            callDelegate("didStopRecording", arguments)
        } catch (error: Throwable) {
            pipelineLogger.logError("Runtime bridge threw an error while handling stop recording.", throwable = error)
        }
    }

    // endregion
}
