package io.heap.core

import android.app.Application
import android.content.Context
import api.HeapApi
import app.events.EventTracker
import app.lifecycle.ActivityLifecycleTracker
import entitlements.EntitlementService
import heap.pageview.PluginOperationQueue
import integration.ContentsquareIntegrationProvider
import interaction.EventAction
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import pageview.Pageview
import pageview.PageviewProperties
import pageview.SourceInfo
import queue.QueuedOperation
import services.DataUploaderService
import services.InMemoryDataStore
import services.InfoBuilder
import services.StateStoreService
import services.UploadCoordinatorService
import transform.TransformPipeline

/**
 * The library's start: a host app, or a cross-platform host through HeapBridge, calls it. Each
 * call is handed on to the one EventTracker, which is made when first needed, so calls before
 * startRecording get the tracker's own answers for that case.
 */
object Heap : HeapApi {
    /**
     * Holds bridge and source changes made before the tracker exists.
     */
    private val pluginOperationQueue = PluginOperationQueue()

    /**
     * The app's context, given by startRecording; the services read it when they first need it.
     */
    @Volatile
    private var context: Context? = null

    /**
     * The tracker, or null until it is first needed. Tests set it back to null to start anew.
     */
    @Volatile
    internal var tracker: EventTracker? = null

    /**
     * Providers get ::context, a reference, so they read the context only when they use it; before
     * startRecording this throws IllegalStateException.
     */
    private fun context(): Context = checkNotNull(context) { "Heap.startRecording has not been called." }

    /**
     * Makes the tracker when it isn't there yet, then applies the plug-in operations queued
     * until then.
     */
    private fun tracker(): EventTracker = tracker ?: synchronized(this) {
        // Checked again under the lock so that two racing first calls make only one tracker;
        // tracker is volatile, so the unlocked read sees a finished one.
        tracker ?: run {
            // One provider instance fills all three data-store parameters.
            val dataStoreProvider = InMemoryDataStore.DefaultProvider()
            val newTracker = EventTracker(
                StateStoreService.DefaultProvider(::context),
                dataStoreProvider,
                dataStoreProvider,
                dataStoreProvider,
                InfoBuilder.DefaultProvider(::context),
                DataUploaderService.DefaultProvider(),
                UploadCoordinatorService.DefaultProvider(),
                TransformPipeline(),
                TransformPipeline(),
                ContentsquareIntegrationProvider(),
                entitlementServiceProvider = EntitlementService.DefaultProvider()
            )
            // Set before the queue is applied, because the queue calls this object's HeapApi
            // methods, and those forward to the tracker only once it is set instead of queueing
            // again.
            tracker = newTracker
            pluginOperationQueue.applyPendingOperations(this)
            newTracker
        }
    }

    // region Plug-in operations, queued until the tracker is there

    override fun registerBridge(bridge: RuntimeBridge, timestamp: Date) = synchronized(this) {
        // Holding the lock keeps tracker() from setting the tracker between this check and the
        // queue append.
        val current = tracker
        if (current != null) {
            current.refreshBridge(bridge, timestamp)
        } else {
            val entry = object : PluginOperationQueue.OperationEntry() {
                override val bridge = bridge
                override val date = timestamp
            }
            // The timestamp travels with the entry, so the bridge is registered with this call's
            // time.
            pluginOperationQueue.operations += QueuedOperation(PluginOperationQueue.OperationType.ADD, entry)
        }
    }

    override fun unregisterSource(name: String) = synchronized(this) {
        val current = tracker
        if (current != null) {
            current.removeSource(name)
        } else {
            pluginOperationQueue.operations += QueuedOperation(PluginOperationQueue.OperationType.REMOVE, name)
        }
    }

    override fun unregisterBridge(bridge: RuntimeBridge) = synchronized(this) {
        val current = tracker
        if (current != null) {
            // The tracker's current environment state goes with the unregistration.
            current.sourceRegistry.unregisterBridge(bridge, current.environmentManager.getState())
        } else {
            pluginOperationQueue.operations += QueuedOperation(PluginOperationQueue.OperationType.REMOVE, bridge)
        }
    }

    /**
     * @param isDefault True makes the source the default one, which is asked for pageviews that
     * name no source.
     */
    fun registerSource(source: Source, isDefault: Boolean = false, timestamp: Date = Date()) =
        tracker().addSource(source, isDefault, timestamp)

    // endregion

    /**
     * The first call also registers the activity lifecycle tracker on the Application and gives
     * the services the app's context.
     */
    fun startRecording(context: Context, environmentId: String, options: Options = Options()) {
        synchronized(this) {
            // A context whose applicationContext is null is used as it is.
            val appContext = context.applicationContext ?: context
            // Only the first call registers, so repeated starts add no more lifecycle trackers; if
            // that first context is not an Application, none is ever registered.
            if (this.context == null) {
                (appContext as? Application)?.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
            }
            this.context = appContext
        }
        // Outside this lock; tracker() takes the lock itself when it has to make the tracker.
        tracker().startRecording(environmentId, options, Date())
    }

    /**
     * @param deleteUser True forgets the environment's stored user, so the next start makes a
     * new one.
     */
    fun stopRecording(deleteUser: Boolean = false) {
        val tracker = tracker()
        // Read before recording is turned off; with no environment id, deleteUser only stops
        // recording.
        val environmentId = tracker.getEnvironmentId()
        tracker.setEnabled(false)
        if (deleteUser && environmentId != null) {
            tracker.runSynchronized { tracker.environmentManager.removeEnvironment(environmentId) }
        }
    }

    fun track(
        event: String,
        properties: Map<String, Any> = emptyMap(),
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null
    ) = tracker().track(event, properties, timestamp, sourceInfo, pageview)

    /**
     * @param pageviewUuid The id the pageview gets; a new one when null.
     */
    fun trackPageview(
        properties: PageviewProperties,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        pageviewUuid: String? = null
    ): Pageview? = tracker().trackPageview(properties, timestamp, sourceInfo, null, null, pageviewUuid)

    /**
     * An interaction with a target node, given in its map form.
     */
    fun trackInteraction(
        interactionTarget: Map<String, Any>,
        interactionType: EventAction,
        callbackName: String? = null,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null,
        sourceProperties: Map<String, Any> = emptyMap()
    ) = tracker().trackInteraction(
        interactionType, callbackName, listOf(interactionTarget), sourceInfo?.name, timestamp, sourceInfo, pageview, null, sourceProperties
    )

    /**
     * An interaction with the target a CSS selector names, or with none.
     */
    fun trackInteraction(
        targetSelector: String?,
        interactionType: EventAction,
        callbackName: String? = null,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null,
        sourceProperties: Map<String, Any> = emptyMap()
    ) = tracker().trackInteraction(
        interactionType, callbackName, emptyList(), sourceInfo?.name, timestamp, sourceInfo, pageview, listOfNotNull(targetSelector), sourceProperties
    )

    fun identify(identity: String) = tracker().identify(identity, Date())

    fun resetIdentity() = tracker().resetIdentity(Date())

    fun addEventProperties(properties: Map<String, Any>) = tracker().addProperties(properties)

    fun removeEventProperty(name: String) = tracker().removeProperty(name)

    fun clearEventProperties() {
        val tracker = tracker()
        // Removes, one by one through removeProperty, every event property present when the block
        // runs.
        tracker.runSynchronized {
            tracker.environmentManager.getState().environment.propertiesMap.keys.forEach(tracker::removeProperty)
        }
    }

    fun addUserProperties(properties: Map<String, Any>) = tracker().setUserProperties(properties)

    fun fetchSessionId(): String? = tracker().fetchSessionId(Date())

    fun getSessionId(): String? = tracker().getSessionId(Date())

    fun getEnvironmentId(): String? = tracker().getEnvironmentId()

    fun getIdentity(): String? = tracker().getIdentity()

    fun getUserId(): String? = tracker().getUserId()
}
