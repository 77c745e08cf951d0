/*
 * Serves as the core entry point that turns public tracking calls into environment state changes
 * and queued work. Each public state change runs under a fair lock around EnvironmentManager, and
 * the UpdateResults it returns decide what follows. A new session or version change goes through
 * recordUpdate, which builds a TransformContext, runs the sync pipeline and queues a
 * RecordingStateAction; other changes reach sources and bridges with no context. Building events,
 * flushing interactions and notifying sources run on sourceCallbacksExecutor, not on the caller's
 * thread. startRecording must come first: until then state equals State.getDefault(), and
 * interaction and user-property calls log and drop their input.
 */
package app.events

import activity.ActivityRecord
import api.CoreApi
import app.lifecycle.ActivityTracker
import app.lifecycle.EnvironmentInfo
import callbacks.Callbacks
import callbacks.CallbacksProvider
import com.google.protobuf.Timestamp
import entitlements.EntitlementService
import features.Entitlement
import integration.ContentsquareIntegrationProvider
import interaction.EventAction
import interaction.InteractionBuilder
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.runBlocking
import logging.Log2
import recording.State
import recording.UpdateResults
import pageview.Pageview
import pageview.PageviewProperties
import pageview.SourceInfo
import services.DataStorePruneService
import services.DataStoreSdkOperations
import services.DataStoreUploaderOperations
import services.DataUploaderService
import services.InfoBuilder
import services.StateStoreService
import services.UploadCoordinatorService
import registry.SourceRegistry
import state.EnvironmentManager
import transform.TransformContext
import transform.TransformPipeline
import tracking.VisibilityListener
import util.IdGenerator
import util.ProtoConverter
import util.TaskExecutor
import util.sanitizeProperties

/**
 * Every service arrives as a provider and is built on first use, so constructing the tracker
 * touches no storage or network. The two executors default to fresh instances.
 * sourceCallbacksExecutor is also handed to SourceRegistry and InteractionBuilder, so their work
 * runs on the same executor as the actions queued here.
 */
class EventTracker(
    stateStoreServiceProvider: StateStoreService.Provider,
    dataStorePruneServiceProvider: DataStorePruneService.Provider,
    dataStoreSdkOperationsProvider: DataStoreSdkOperations.Provider,
    dataStoreUploaderOperationsProvider: DataStoreUploaderOperations.Provider,
    infoBuilderProvider: InfoBuilder.Provider,
    private val dataUploaderServiceProvider: DataUploaderService.Provider,
    uploadCoordinatorServiceProvider: UploadCoordinatorService.Provider,
    private val syncTransformPipeline: TransformPipeline,
    val asyncTransformPipeline: TransformPipeline,
    private val contentsquareExternalIntegrationProvider: ContentsquareIntegrationProvider,
    private val sourceCallbacksExecutor: TaskExecutor = TaskExecutor(),
    val persistenceExecutor: TaskExecutor = TaskExecutor(),
    entitlementServiceProvider: EntitlementService.Provider
) : CoreApi, CallbacksProvider {

    /**
     * Kotlin's default lazy is synchronized, so each service is created only once even when it is
     * first reached from several threads.
     */
    val stateStoreService: StateStoreService by lazy(ProvideStateLambda(stateStoreServiceProvider))
    val dataStorePruneService: DataStorePruneService by lazy(ProvidePruneServiceLambda(dataStorePruneServiceProvider))
    val dataStoreSdkOperations: DataStoreSdkOperations by lazy(ProvideStoreLambda(dataStoreSdkOperationsProvider))
    val dataStoreUploaderOperations: DataStoreUploaderOperations by lazy(ProvideRepositoryLambda(dataStoreUploaderOperationsProvider))
    val infoBuilder: InfoBuilder by lazy(ProvideInfoBuilderLambda(infoBuilderProvider))
    val uploadCoordinatorService: UploadCoordinatorService by lazy(ProvideUploadCoordinatorLambda(uploadCoordinatorServiceProvider))
    val entitlementService: EntitlementService by lazy(ProvideEntitlementLambda(entitlementServiceProvider))
    /**
     * Reading environmentManager forces stateStoreService and infoBuilder into existence as well.
     */
    val environmentManager: EnvironmentManager by lazy { EnvironmentManager(stateStoreService, infoBuilder) }
    val sourceRegistry: SourceRegistry by lazy { SourceRegistry(sourceCallbacksExecutor) }

    /**
     * Overrides nothing, so each Callbacks member keeps the interface's own behavior; getCallbacks
     * always hands out this one instance.
     */
    private val callbacks = object : Callbacks {}

    /**
     * Registered in startRecording and removed in setEnabled. The timestamp is taken when the
     * change is seen. Sources and bridges are copied into new collections before queuing, so a
     * source added or removed afterwards does not change who the queued task notifies.
     */
    private val appStateListener = object : VisibilityListener {
        override fun onVisibilityChanged(state: EnvironmentInfo.VisibilityState) {
            val timestamp = Date()
            val sourcesSnapshot = sourceRegistry.sources.map { it.value }
            val bridgesSnapshot = sourceRegistry.bridges.toSet()
            when (state) {
                EnvironmentInfo.VisibilityState.VISIBILITY_STATE_APP_FOREGROUND -> sourceCallbacksExecutor.execute(
                    ForegroundNotifyAll(sourcesSnapshot, bridgesSnapshot, timestamp)
                )
                EnvironmentInfo.VisibilityState.VISIBILITY_STATE_APP_BACKGROUND -> sourceCallbacksExecutor.execute(
                    BackgroundNotifyAll(sourcesSnapshot, bridgesSnapshot, timestamp)
                )
                else -> Log2.debug("SDK encountered an unknown app state.")
            }
        }
    }

    /**
     * Like appStateListener, snapshots sources and bridges at the moment of the change and passes
     * the new ActivityRecord on to ActivityForegroundNotifyAll.
     */
    private val activityListener = object : ActivityTracker.ActivityListener {
        override fun onActivityChanged(activity: ActivityRecord) {
            val sourcesSnapshot = sourceRegistry.sources.map { it.value }
            val bridgesSnapshot = sourceRegistry.bridges.toSet()
            val timestamp = Date()
            sourceCallbacksExecutor.execute(ActivityForegroundNotifyAll(sourcesSnapshot, bridgesSnapshot, activity, timestamp))
        }
    }

    // Fair lock so state updates are applied in call order.
    private val lock = ReentrantLock(true)

    /**
     * The lock is reentrant, so a block may call another runSynchronized method on the same
     * thread. finally releases the lock even when block throws, and the block's value, null
     * included, is returned as is.
     */
    fun <T> runSynchronized(block: () -> T): T {
        lock.lock()
        return try {
            block()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Acts only when this update started recording; an update that finds recording already running
     * leaves the upload coordinator as it is. startRecording calls it after its lock is released.
     */
    fun applyUpdateResults(updateResults: UpdateResults) {
        if (updateResults.outcomes.recordingStarted) {
            val options = updateResults.current.options
            // The interval option is scaled by 1000 before being set, so 15 becomes 15000.
            uploadCoordinatorService.setUploadInterval((options.uploadInterval * 1000L).toLong())
            // The coordinator gets a fresh DataUploaderService aimed at the options' base URI,
            // built each time recording starts.
            uploadCoordinatorService.start(
                updateResults.current.environment.envId,
                dataUploaderServiceProvider.create(infoBuilder, options.baseUri),
                dataStoreUploaderOperations,
                environmentManager
            )
        }
    }

    /**
     * Builds the TransformContext from env id, user id, active session id and timestamp. It runs
     * the sync pipeline on that context in the calling thread, then queues source notification
     * with the same context. The context is returned so track and uncommittedInteractionEvent can
     * attach it to the event they build. Every caller here already holds the lock.
     */
    fun recordUpdate(updateResults: UpdateResults, timestamp: Date, sourceInfo: SourceInfo? = null): TransformContext {
        val environment = updateResults.current.environment
        val transformContext = TransformContext(environment.envId, environment.userId, environment.activeSession.id, timestamp)
        syncTransformPipeline.process(transformContext)
        dispatchEnvironmentUpdate(updateResults, timestamp, transformContext, sourceInfo)
        return transformContext
    }

    /**
     * Extends the session under the lock and records the update only when a new session resulted;
     * fetchSessionId reads its id from the returned State.
     */
    fun ensureSession(timestamp: Date): State {
        return runSynchronized {
            val results = environmentManager.extendSession(false, timestamp)
            if (results.outcomes.sessionCreated) {
                recordUpdate(results, timestamp)
            }
            results.current
        }
    }

    /**
     * Defaults for activity and foreground state are read from the trackers on each call, so they
     * reflect the moment the update is queued, not when the action later runs.
     */
    fun notifySources(
        updateResults: UpdateResults,
        timestamp: Date,
        currentSources: Map<String, Source>,
        currentRuntimeBridges: List<RuntimeBridge>,
        transformContext: TransformContext?,
        sourceInfo: SourceInfo? = null,
        activity: ActivityRecord? = ActivityTracker.currentActivity,
        isForeground: Boolean = EnvironmentInfo.isForeground
    ) {
        // The update is acted on by RecordingStateAction on the callbacks executor; it queues the
        // async transform pipeline first, on the persistence executor.
        // A null context means no new session was created, so no async transforms run and only
        // sources and bridges are told.
        sourceCallbacksExecutor.execute(
            RecordingStateAction(updateResults, transformContext, currentSources, currentRuntimeBridges, this, timestamp, isForeground, activity, sourceInfo)
        )
    }

    /**
     * Copies the registry's sources and bridges with toMap and toList, so the queued action works
     * on the set as it stood at this call.
     */
    fun dispatchEnvironmentUpdate(updateResults: UpdateResults, timestamp: Date, transformContext: TransformContext?, sourceInfo: SourceInfo? = null) {
        notifySources(
            updateResults,
            timestamp,
            sourceRegistry.sources.toMap(),
            sourceRegistry.bridges.toList(),
            transformContext,
            sourceInfo
        )
    }

    // Options that need an entitlement fall back to their defaults when the environment lacks it.
    fun applyOptionEntitlements(envId: String, options: Options): Options {
        // Both entitlements are looked up before any option is checked. Example: a
        // pruningLookBackWindow of 10 without the entitlement becomes 6 with a warning; with the
        // entitlement, 10 is kept.
        val pruningWindowEntitled = entitlementService.isEntitled(envId, Entitlement.PRUNING_WINDOW_OPTION)
        val initialSessionMetadataEntitled = entitlementService.isEntitled(envId, Entitlement.INITIAL_METADATA_OPTION)
        var updatedOptions = options
        if (options.pruningLookBackWindow != 6 && !pruningWindowEntitled) {
            updatedOptions = options.copy(pruningLookBackWindow = 6)
            Log2.warn("The pruningLookBackWindow option requires an entitlement. Please reach out to the support team if you require access to this option.")
        }
        // Compares against updatedOptions, so a pruning-window reset made above is kept when this
        // option is reset too.
        if (updatedOptions.initialSessionMetadata != Options.defaultInitialSessionMetadata() && !initialSessionMetadataEntitled) {
            updatedOptions = updatedOptions.copy(initialSessionMetadata = Options.defaultInitialSessionMetadata())
            Log2.warn("The initialSessionMetadata option requires and entitlement. Please reach out to the support team if you require access to this option.")
        }
        return updatedOptions
    }

    /**
     * Builds, but does not store, an interaction message for the current session and returns a
     * builder for the caller to fill in; trackInteraction is the caller shown here. Returns null
     * before startRecording, while state still equals the default.
     */
    fun uncommittedInteractionEvent(timestamp: Date, sourceInfo: SourceInfo?, pageview: Pageview?): InteractionBuilder? {
        var recordedContext: TransformContext? = null
        // Session extension and recordUpdate share one locked section. The context is captured in
        // recordedContext because the block's own value is the UpdateResults.
        val results = runSynchronized {
            if (environmentManager.getState() == State.getDefault()) {
                if (sourceInfo == null) {
                    Log2.info("Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded.")
                } else {
                    Log2.info("Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded. It is possible that the {${sourceInfo.name}} library was not properly configured.")
                }
                null
            } else {
                val updateResults = environmentManager.extendSession(true, timestamp)
                recordedContext = recordUpdate(updateResults, timestamp, sourceInfo)
                updateResults
            }
        } ?: return null
        val state = results.current
        val environment = state.environment
        val sessionInfo = environment.activeSession
        val libraryInfo = sourceInfo?.libraryInfo
        // Message fields come from the state read under the lock. Identity is set only when the
        // environment has one, and the source library only when sourceInfo carries one.
        val messageBuilder = Message.newBuilder()
        messageBuilder.setId(IdGenerator.generate())
        messageBuilder.setEnvId(environment.envId)
        messageBuilder.setUserId(environment.userId)
        if (environment.hasIdentity()) {
            messageBuilder.setIdentity(environment.identity)
        }
        messageBuilder.setTime(ProtoConverter.toTimestamp(Timestamp.newBuilder(), timestamp))
        messageBuilder.setDevice(infoBuilder.deviceInfo)
        messageBuilder.setApplication(infoBuilder.applicationInfo)
        messageBuilder.setBaseLibrary(infoBuilder.baseLibraryInfo)
        if (libraryInfo != null) {
            messageBuilder.setSourceLibrary(libraryInfo)
        }
        messageBuilder.setSessionInfo(sessionInfo)
        messageBuilder.putAllProperties(ProtoConverter.toPropertyMap(environment.propertiesMap))
        // buildPartial yields an empty Event without running required-field checks.
        messageBuilder.setEvent(Event.newBuilder().buildPartial())
        val transformContext = recordedContext ?: return null
        val interaction = InteractionBuilder(messageBuilder, dataStoreSdkOperations, sourceCallbacksExecutor, persistenceExecutor, transformContext)
        interaction.setVisibilityState(EnvironmentInfo.currentState.protoValue)
        // runBlocking holds the caller's thread until sendPageviewSuspend returns, so the pageview
        // step is done before the builder is handed back.
        runBlocking {
            sendPageviewSuspend(interaction, state, this@EventTracker, pageview, sourceInfo, timestamp)
        }
        return interaction
    }

    /**
     * Properties are sanitized before any lock is taken. The first locked section,
     * TrackEventLambda, yields the UpdateResults or null, and null ends the call with nothing
     * queued. The pageview is resolved between the two locked sections, so other calls may change
     * state in that gap. The event itself uses the environment and session from the first
     * section's results.
     */
    override fun track(event: String, properties: Map<String, Any>, timestamp: Date, sourceInfo: SourceInfo?, pageview: Pageview?) {
        val sanitizedProperties = sanitizeProperties(properties)
        val results = runSynchronized(TrackEventLambda(event, this, timestamp)) ?: return
        val environment = results.current.environment
        val sessionInfo = environment.activeSession
        val libraryInfo = sourceInfo?.libraryInfo
        // Resolved outside the lock because it may suspend; PageviewResolver picks the pageview.
        val pageviewInfo = runBlocking {
            buildPageviewSuspend(results, this@EventTracker, pageview, sourceInfo, timestamp)
        }
        runSynchronized {
            // Unlike recordOrDispatch, every tracked event goes through recordUpdate. The sync
            // pipeline therefore runs and sources are queued an update even without a new session,
            // and the resulting context travels with CustomEventBuildAction.
            val transformContext = recordUpdate(results, timestamp)
            sourceCallbacksExecutor.execute(
                CustomEventBuildAction(this, environment, timestamp, libraryInfo, pageviewInfo, event, sanitizedProperties, sessionInfo, transformContext)
            )
        }
    }

    override fun getCallbacks(): Callbacks = callbacks

    /**
     * Never creates a session. Expiry is compared in epoch milliseconds: with sessionExpiry 1000,
     * a timestamp of 1001 gives null while 1000 still gives the id. An empty id also becomes null.
     * fetchSessionId is the variant that extends the session.
     */
    override fun getSessionId(timestamp: Date): String? {
        return runSynchronized {
            if (environmentManager.getState().environment.sessionExpiry < timestamp.time) {
                Log2.info("Heap.getSessionId was called after the session expired and will return null. To get a valid session in this scenario, use fetchSessionId instead.")
                null
            } else {
                environmentManager.getState().environment.activeSession.id.ifEmpty { null }
            }
        }
    }

    /**
     * The identity change and its recording happen in one locked section, so no other update can
     * come between them.
     */
    override fun identify(identity: String, timestamp: Date) {
        runSynchronized {
            val results = environmentManager.identify(identity, timestamp)
            recordOrDispatch(results, timestamp)
        }
    }

    /**
     * A new session goes through the sync pipeline; otherwise sources still get the update, with
     * no transform context.
     */
    private fun recordOrDispatch(results: UpdateResults, timestamp: Date) {
        // Used by identify, resetSession and resetIdentity, each of which already holds the lock.
        if (results.outcomes.sessionCreated) {
            recordUpdate(results, timestamp)
        } else {
            dispatchEnvironmentUpdate(results, timestamp, null)
        }
    }

    /**
     * Registered with the current time and with state read outside the lock; refreshBridge does
     * the same with a timestamp from the caller.
     */
    override fun attachBridge(bridge: RuntimeBridge) {
        sourceRegistry.registerBridge(bridge, Date(), environmentManager.getState())
    }

    /**
     * Runs under the lock like the other state changes, but queues no notification for sources.
     */
    override fun refreshEnvironment() {
        runSynchronized { environmentManager.refreshEnvironment() }
    }

    /**
     * Before startRecording, return@runSynchronized leaves only the locked block, so the
     * properties are logged and dropped. Otherwise they are sanitized and applied by
     * SetUserPropertiesAction on the callbacks executor, using the state read here.
     */
    override fun setUserProperties(properties: Map<String, Any>) {
        runSynchronized {
            if (environmentManager.getState() == State.getDefault()) {
                Log2.info("No current environment loaded. User properties will not be added.")
                return@runSynchronized
            }
            val sanitizedProperties = sanitizeProperties(properties)
            val current = environmentManager.getState()
            sourceCallbacksExecutor.execute(SetUserPropertiesAction(sanitizedProperties, this, current))
        }
    }

    /**
     * Each of these getters maps an empty string to null, so an unset value reads as absent.
     */
    override fun getIdentity(): String? = runSynchronized { environmentManager.getState().environment.identity.ifEmpty { null } }

    override fun getUserId(): String? = runSynchronized { environmentManager.getState().environment.userId.ifEmpty { null } }

    override fun getEnvironmentId(): String? = runSynchronized { environmentManager.getState().environment.envId.ifEmpty { null } }

    /**
     * Entitlements are applied before the lock is taken, since that step only reads the
     * entitlement service. Upload setup runs after the lock is released. Both listeners are added
     * on every call, whether or not recording started.
     */
    override fun startRecording(envId: String, options: Options, timestamp: Date) {
        val updatedOptions = applyOptionEntitlements(envId, options)
        val results = runSynchronized {
            val updateResults = environmentManager.startRecording(envId, updatedOptions, timestamp)
            if (updateResults.outcomes.recordingStarted) {
                // The info the new options ask for is refreshed on the callbacks executor only when
                // this call actually started recording; pruning follows in ExpiredEventPurger.
                sourceCallbacksExecutor.execute(RefreshInfoAction(updatedOptions, this))
            }
            // A version change is recorded like a new session.
            if (updateResults.outcomes.hasSessionChange()) {
                recordUpdate(updateResults, timestamp)
            } else {
                dispatchEnvironmentUpdate(updateResults, timestamp, null)
            }
            updateResults
        }
        applyUpdateResults(results)
        EnvironmentInfo.addListener(appStateListener)
        ActivityTracker.addListener(activityListener)
    }

    /**
     * Same shape as identify: the reset and its recording share the lock.
     */
    override fun resetSession(timestamp: Date) {
        runSynchronized {
            val results = environmentManager.resetSession(timestamp)
            recordOrDispatch(results, timestamp)
        }
    }

    /**
     * Unlike getSessionId, goes through ensureSession, so the session is extended first; null
     * comes back only if the resulting id is empty.
     */
    override fun fetchSessionId(timestamp: Date): String? {
        return ensureSession(timestamp).environment.activeSession.id.ifEmpty { null }
    }

    /**
     * Properties are sanitized inside the lock and passed straight to the environment; this method
     * queues no notification for sources.
     */
    override fun addProperties(properties: Map<String, Any>) {
        runSynchronized { environmentManager.addProperties(sanitizeProperties(properties)) }
    }

    /**
     * A missing source name is passed on as "(unnamed source)". Only a session change calls
     * onPageviewTracked and records the update, and pageviews from the source named cs_integration
     * skip the onPageviewTracked call. Returns null unless the results say the source pageview was
     * tracked. Otherwise the Pageview is built from the session and last pageview info in those
     * same results.
     */
    override fun trackPageview(properties: PageviewProperties, timestamp: Date, sourceInfo: SourceInfo?, bridge: RuntimeBridge?, contentProperties: Any?, pageviewId: String?): Pageview? {
        val results = runSynchronized {
            val updateResults = environmentManager.trackPageview(
                properties.sourceProperties,
                properties.properties,
                properties.title,
                properties.viewName,
                properties.url,
                sourceInfo?.name ?: "(unnamed source)",
                timestamp,
                pageviewId
            )
            if (updateResults.outcomes.hasSessionChange()) {
                if (sourceInfo?.name != "cs_integration") {
                    contentsquareExternalIntegrationProvider.onPageviewTracked()
                }
                recordUpdate(updateResults, timestamp, sourceInfo)
            }
            updateResults
        }
        if (!results.outcomes.sourcePageviewTracked) return null
        val pageview = Pageview(
            results.current.environment.activeSession,
            results.current.lastPageviewInfo,
            sourceInfo?.libraryInfo,
            bridge,
            properties,
            contentProperties
        )
        Log2.info("Tracked pageview from ${sourceInfo?.name ?: "source"}.")
        Log2.debug("Pageview = $pageview")
        return pageview
    }

    override fun removeSource(name: String) {
        // Unregisters without the lock, passing the state current at this call to the registry.
        sourceRegistry.unregisterSource(name, environmentManager.getState())
    }

    /**
     * Both true and false dispatch the update with no context and remove both listeners; only
     * startRecording adds the listeners back.
     */
    override fun setEnabled(enabled: Boolean) {
        runSynchronized {
            val results = environmentManager.setEnabled(enabled)
            dispatchEnvironmentUpdate(results, Date(), null)
        }
        EnvironmentInfo.removeListener(appStateListener)
        ActivityTracker.removeListener(activityListener)
    }

    override fun addSource(source: Source, isDefault: Boolean, timestamp: Date) {
        // Registers outside the lock with the state current at this call; isDefault and the
        // timestamp go to the registry as given.
        sourceRegistry.registerSource(source, isDefault, timestamp, environmentManager.getState())
    }

    override fun trackInteraction(
        action: EventAction?,
        description: String?,
        nodes: List<Any>,
        sourceName: String?,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        cssContexts: List<Any>?,
        sourceProperties: Map<String, Any>
    ) {
        // Returns silently when uncommittedInteractionEvent gives null. Source properties are
        // sanitized like the other property maps. The filled builder is then flushed by
        // FlushLambda on the callbacks executor, not on the caller's thread.
        val interaction = uncommittedInteractionEvent(timestamp, sourceInfo, pageview) ?: return
        interaction.setAction(action)
        interaction.setDescription(description)
        interaction.setNodes(nodes)
        interaction.setSourceName(sourceName)
        interaction.setCssContexts(cssContexts)
        interaction.setSourceProperties(sanitizeProperties(sourceProperties))
        sourceCallbacksExecutor.execute(FlushLambda(interaction))
    }

    override fun removeProperty(name: String) {
        // Removes the property under the lock; as with addProperties, nothing is queued for
        // sources.
        runSynchronized { environmentManager.removeProperty(name) }
    }

    override fun refreshBridge(bridge: RuntimeBridge, timestamp: Date) {
        sourceRegistry.registerBridge(bridge, timestamp, environmentManager.getState())
    }

    /**
     * On the pattern of identify: an identified user is replaced by a new one with no identity.
     */
    fun resetIdentity(timestamp: Date) {
        runSynchronized {
            val results = environmentManager.resetIdentity(timestamp)
            recordOrDispatch(results, timestamp)
        }
    }
}
