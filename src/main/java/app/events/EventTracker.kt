package app.events

import api.ActivityRecord
import api.AppVisibilityListener
import api.CoreApi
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
import lifecycle.ActivityTracker
import lifecycle.AppVisibilityTracker
import logging.Logger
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
import util.IdGenerator
import util.TaskExecutor
import util.buildTimestamp
import util.sanitizeProperties
import util.toMessageProperties

class EventTracker(
    stateStoreServiceProvider: StateStoreService.Provider,
    dataStorePruneServiceProvider: DataStorePruneService.Provider,
    dataStoreSdkOperationsProvider: DataStoreSdkOperations.Provider,
    dataStoreUploaderOperationsProvider: DataStoreUploaderOperations.Provider,
    infoBuilderProvider: InfoBuilder.Provider,
    private val dataUploaderServiceProvider: DataUploaderService.Provider,
    uploadCoordinatorServiceProvider: UploadCoordinatorService.Provider,
    private val syncTransformPipeline: TransformPipeline,
    private val asyncTransformPipeline: TransformPipeline,
    private val contentsquareExternalIntegrationProvider: ContentsquareIntegrationProvider,
    private val sourceCallbacksExecutor: TaskExecutor = TaskExecutor(),
    private val persistenceExecutor: TaskExecutor = TaskExecutor(),
    entitlementServiceProvider: EntitlementService.Provider
) : CoreApi, CallbacksProvider {

    val stateStoreService: StateStoreService by lazy { stateStoreServiceProvider.create() }
    val dataStorePruneService: DataStorePruneService by lazy { dataStorePruneServiceProvider.create() }
    val dataStoreSdkOperations: DataStoreSdkOperations by lazy { dataStoreSdkOperationsProvider.create() }
    val dataStoreUploaderOperations: DataStoreUploaderOperations by lazy { dataStoreUploaderOperationsProvider.create() }
    val infoBuilder: InfoBuilder by lazy { infoBuilderProvider.create() }
    val uploadCoordinatorService: UploadCoordinatorService by lazy { uploadCoordinatorServiceProvider.create() }
    val entitlementService: EntitlementService by lazy { entitlementServiceProvider.create() }
    val environmentManager: EnvironmentManager by lazy { EnvironmentManager(stateStoreService, infoBuilder) }
    val sourceRegistry: SourceRegistry by lazy { SourceRegistry(sourceCallbacksExecutor) }

    private val callbacks = object : Callbacks {}

    private val appStateListener = object : AppVisibilityListener {
        override fun onVisibilityChanged(state: AppVisibilityTracker.VisibilityState) {
            // One timestamp is taken before queuing, so every source and bridge sees the same time
            // even though they run later on the executor.
            val timestamp = Date()
            // Sources and bridges are snapshotted on the calling thread, so a source added or
            // removed after this point does not change which callbacks this event runs.
            val sourcesSnapshot = sourceRegistry.getSources().map { it.value }
            val bridgesSnapshot = sourceRegistry.getBridges()
            when (state) {
                AppVisibilityTracker.VisibilityState.VISIBILITY_STATE_APP_FOREGROUND -> sourceCallbacksExecutor.execute {
                    sourcesSnapshot.forEach { source ->
                        source.f(timestamp)
                    }
                    bridgesSnapshot.forEach { bridge ->
                        bridge.f(timestamp)
                    }
                }
                AppVisibilityTracker.VisibilityState.VISIBILITY_STATE_APP_BACKGROUND -> sourceCallbacksExecutor.execute {
                    sourcesSnapshot.forEach { source ->
                        source.g(timestamp)
                    }
                    bridgesSnapshot.forEach { bridge ->
                        bridge.g(timestamp)
                    }
                }
                else -> Logger.debug("SDK encountered an unknown app state.")
            }
        }
    }

    private val activityListener = object : ActivityTracker.Listener {
        override fun onActivityChanged(activity: ActivityRecord) {
            val sourcesSnapshot = sourceRegistry.getSources().map { it.value }
            val bridgesSnapshot = sourceRegistry.getBridges()
            // Same snapshot-then-queue pattern as the visibility listener; the activity record is
            // captured as passed in.
            val timestamp = Date()
            sourceCallbacksExecutor.execute {
                sourcesSnapshot.forEach { source -> source.e(activity, timestamp) }
                bridgesSnapshot.forEach { bridge -> bridge.e(activity, timestamp) }
            }
        }
    }

    // Fair lock so state updates are applied in call order.
    private val lock = ReentrantLock(true)

    /**
     * Every state read and update goes through this fair lock; block may return null to signal a
     * skipped operation.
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
     * Uploads start only when this update started recording; otherwise the coordinator is left as
     * it is.
     */
    fun applyUpdateResults(updateResults: UpdateResults) {
        if (updateResults.outcomes.startedRecording) {
            val options = updateResults.current.options
            // The option is scaled by 1000 to a Long interval, e.g. 15 becomes 15000; fractional
            // values such as 2.5 give 2500.
            uploadCoordinatorService.setUploadInterval((options.r() * 1000L).toLong())
            uploadCoordinatorService.start(
                updateResults.current.environment.envId,
                dataUploaderServiceProvider.create(infoBuilder, options.e()),
                dataStoreUploaderOperations,
                environmentManager
            )
        }
    }

    /**
     * The sync pipeline runs on the caller's thread before dispatch; the returned context is
     * reused by callers such as event inserts.
     */
    fun recordUpdate(updateResults: UpdateResults, timestamp: Date, sourceInfo: SourceInfo? = null): TransformContext {
        val environment = updateResults.current.environment
        val transformContext = TransformContext(environment.envId, environment.userId, environment.activeSession.id, timestamp)
        syncTransformPipeline.process(transformContext)
        dispatchEnvironmentUpdate(updateResults, timestamp, transformContext, sourceInfo)
        return transformContext
    }

    fun ensureSession(timestamp: Date): State {
        return runSynchronized {
            // false is passed here, unlike track and interactions which pass true; a new session
            // is recorded only when one was created.
            val results = environmentManager.extendSession(false, timestamp)
            if (results.outcomes.sessionCreated) {
                recordUpdate(results, timestamp)
            }
            results.current
        }
    }

    fun notifySources(
        updateResults: UpdateResults,
        timestamp: Date,
        currentSources: Map<String, Source>,
        currentRuntimeBridges: List<RuntimeBridge>,
        transformContext: TransformContext?,
        sourceInfo: SourceInfo? = null,
        activity: ActivityRecord? = ActivityTracker.currentActivity(),
        isForeground: Boolean = AppVisibilityTracker.isForeground()
    ) {
        // Everything in this block runs on the callbacks executor, so the async transform pipeline
        // always runs before sources and bridges are notified for this update.
        sourceCallbacksExecutor.execute {
            // A null context means no new session was created, so no async transforms run and only
            // sources and bridges are told.
            transformContext?.let { asyncTransformPipeline.process(it) }
            currentSources.values.forEach { source ->
                source.a(updateResults.current, timestamp, isForeground, activity, sourceInfo)
            }
            currentRuntimeBridges.forEach { bridge ->
                bridge.a(updateResults.current, timestamp, isForeground, activity, sourceInfo)
            }
        }
    }

    fun dispatchEnvironmentUpdate(updateResults: UpdateResults, timestamp: Date, transformContext: TransformContext?, sourceInfo: SourceInfo? = null) {
        notifySources(
            updateResults,
            timestamp,
            sourceRegistry.getSources().toMap(),
            sourceRegistry.getBridges().toList(),
            transformContext,
            sourceInfo
        )
    }

    // Options that need an entitlement fall back to their defaults when the environment lacks it.
    fun applyOptionEntitlements(envId: String, options: Options): Options {
        val pruningWindowEntitled = entitlementService.isEntitled(envId, Entitlement.PRUNING_WINDOW_OPTION)
        val initialSessionMetadataEntitled = entitlementService.isEntitled(envId, Entitlement.INITIAL_METADATA_OPTION)
        var updatedOptions = options
        // A non-default look-back window without the entitlement is reset to 6.
        if (options.o() != 6 && !pruningWindowEntitled) {
            updatedOptions = options.d(pruningLookBackWindow = 6)
            Logger.warn("The pruningLookBackWindow option requires an entitlement. Please reach out to the support team if you require access to this option.")
        }
        // Checks updatedOptions so both fallbacks stack when neither entitlement is present.
        if (updatedOptions.k() != Options.a() && !initialSessionMetadataEntitled) {
            updatedOptions = updatedOptions.d(initialSessionMetadata = Options.a())
            Logger.warn("The initialSessionMetadata option requires and entitlement. Please reach out to the support team if you require access to this option.")
        }
        return updatedOptions
    }

    fun uncommittedInteractionEvent(timestamp: Date, sourceInfo: SourceInfo?, pageview: Pageview?): InteractionBuilder? {
        var recordedContext: TransformContext? = null
        // The default state means startRecording has not run, so the lock block yields null and
        // the method returns null without building a message.
        val results = runSynchronized {
            if (environmentManager.getState() == State.getDefault()) {
                if (sourceInfo == null) {
                    Logger.info("Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded.")
                } else {
                    Logger.info("Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded. It is possible that the {${sourceInfo.name}} library was not properly configured.")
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
        val messageBuilder = Message.K()
        messageBuilder.u(IdGenerator.generate())
        messageBuilder.s(environment.envId)
        messageBuilder.F(environment.userId)
        if (environment.E()) {
            messageBuilder.w(environment.x())
        }
        messageBuilder.E(buildTimestamp(Timestamp.newBuilder(), timestamp))
        messageBuilder.q(infoBuilder.getDeviceInfo())
        messageBuilder.o(infoBuilder.getApplicationInfo())
        messageBuilder.r(infoBuilder.getSdkInfo())
        if (libraryInfo != null) {
            messageBuilder.D(libraryInfo)
        }
        messageBuilder.A(sessionInfo)
        messageBuilder.n(toMessageProperties(environment.propertiesMap))
        messageBuilder.t(Event.o().buildPartial())
        // No interaction is built unless a transform context was recorded under the lock; in
        // practice it is always set when results is non-null.
        val transformContext = recordedContext ?: return null
        val interaction = InteractionBuilder(messageBuilder, dataStoreSdkOperations, sourceCallbacksExecutor, persistenceExecutor, transformContext)
        interaction.setVisibilityState(AppVisibilityTracker.currentState().value())
        // runBlocking because setPageviewInfo suspends; this blocks the calling thread until the
        // pageview info is set, outside the lock.
        runBlocking {
            interaction.setPageviewInfo(pageview?.pageviewInfo ?: state.pageview)
        }
        return interaction
    }

    override fun track(event: String, properties: Map<String, Any>, timestamp: Date, sourceInfo: SourceInfo?, pageview: Pageview?) {
        val sanitizedProperties = sanitizeProperties(properties)
        val results = runSynchronized {
            if (environmentManager.getState() == State.getDefault()) {
                null
            } else {
                environmentManager.extendSession(true, timestamp)
            }
        } ?: return
        val environment = results.current.environment
        val sessionInfo = environment.activeSession
        val libraryInfo = sourceInfo?.libraryInfo
        // Resolved outside the lock because it may suspend; an explicit pageview wins over the
        // state's current pageview.
        val pageviewInfo = runBlocking {
            pageview?.pageviewInfo ?: results.current.pageview
        }
        // Lock is taken a second time so the transform context and the queued insert follow state
        // updates in call order; the insert itself runs later on the callbacks executor.
        runSynchronized {
            val transformContext = recordUpdate(results, timestamp)
            sourceCallbacksExecutor.execute {
                dataStoreSdkOperations.insertEvent(environment, timestamp, libraryInfo, pageviewInfo, event, sanitizedProperties, sessionInfo, transformContext)
            }
        }
    }

    override fun getCallbacks(): Callbacks = callbacks

    override fun getSessionId(timestamp: Date): String? {
        return runSynchronized {
            // A session whose expiry is before the given time reports null instead of a stale id;
            // fetchSessionId extends the session instead.
            if (environmentManager.getState().environment.B() < timestamp.time) {
                Logger.info("Heap.getSessionId was called after the session expired and will return null. To get a valid session in this scenario, use fetchSessionId instead.")
                null
            } else {
                // An empty id, as in the default state, is reported as null.
                environmentManager.getState().environment.activeSession.id.ifEmpty { null }
            }
        }
    }

    override fun identify(identity: String, timestamp: Date) {
        runSynchronized {
            val results = environmentManager.identify(identity, timestamp)
            // A new session goes through the sync pipeline; otherwise sources still get the new
            // identity, with no transform context.
            if (results.outcomes.sessionCreated) {
                recordUpdate(results, timestamp)
            } else {
                dispatchEnvironmentUpdate(results, timestamp, null)
            }
        }
    }

    override fun attachBridge(bridge: RuntimeBridge) {
        sourceRegistry.attachBridge(bridge, environmentManager.getState())
    }

    override fun refreshEnvironment() {
        runSynchronized { environmentManager.refreshEnvironment() }
    }

    override fun setUserProperties(properties: Map<String, Any>) {
        runSynchronized {
            // Properties are dropped, not queued, until recording has started.
            if (environmentManager.getState() == State.getDefault()) {
                Logger.info("No current environment loaded. User properties will not be added.")
                return@runSynchronized
            }
            val sanitizedProperties = sanitizeProperties(properties)
            val current = environmentManager.getState()
            // The state is captured under the lock so the queued write uses the environment
            // current at call time.
            sourceCallbacksExecutor.execute {
                dataStoreSdkOperations.addUserProperties(current, sanitizedProperties)
            }
        }
    }

    override fun getIdentity(): String? = runSynchronized { environmentManager.getState().environment.x().ifEmpty { null } }

    override fun getUserId(): String? = runSynchronized { environmentManager.getState().environment.userId.ifEmpty { null } }

    override fun getEnvironmentId(): String? = runSynchronized { environmentManager.getState().environment.envId.ifEmpty { null } }

    override fun startRecording(envId: String, options: Options, timestamp: Date) {
        // Entitlements are applied before taking the lock, and the adjusted options are the ones
        // stored and used for pruning.
        val updatedOptions = applyOptionEntitlements(envId, options)
        val results = runSynchronized {
            val updateResults = environmentManager.startRecording(envId, updatedOptions, timestamp)
            if (updateResults.outcomes.startedRecording) {
                // Pruning is queued on the callbacks executor only when this call actually started
                // recording.
                sourceCallbacksExecutor.execute {
                    dataStorePruneService.prune(updatedOptions)
                }
            }
            if (updateResults.outcomes.sessionCreated) {
                recordUpdate(updateResults, timestamp)
            } else {
                dispatchEnvironmentUpdate(updateResults, timestamp, null)
            }
            updateResults
        }
        // Runs outside the lock so starting the upload coordinator does not hold up other state
        // updates.
        applyUpdateResults(results)
        // Listeners are added on every call, including when recording was already active.
        AppVisibilityTracker.addListener(appStateListener)
        ActivityTracker.addListener(activityListener)
    }

    override fun resetSession(timestamp: Date) {
        runSynchronized {
            val results = environmentManager.resetSession(timestamp)
            if (results.outcomes.sessionCreated) {
                recordUpdate(results, timestamp)
            } else {
                dispatchEnvironmentUpdate(results, timestamp, null)
            }
        }
    }

    override fun fetchSessionId(timestamp: Date): String? {
        return ensureSession(timestamp).environment.activeSession.id.ifEmpty { null }
    }

    override fun addProperties(properties: Map<String, Any>) {
        runSynchronized { environmentManager.addProperties(sanitizeProperties(properties)) }
    }

    override fun trackPageview(properties: PageviewProperties, timestamp: Date, sourceInfo: SourceInfo?, bridge: RuntimeBridge?, contentProperties: Any?): Pageview? {
        val results = runSynchronized {
            val updateResults = environmentManager.trackPageview(
                properties.sourceProperties,
                properties.properties,
                properties.title,
                properties.viewName,
                properties.url,
                sourceInfo?.name ?: "(unnamed source)",
                timestamp
            )
            if (updateResults.outcomes.sessionCreated) {
                // Pageviews from the integration's own source are not reported back to it,
                // avoiding a loop.
                if (sourceInfo?.name != "cs_integration") {
                    contentsquareExternalIntegrationProvider.onPageviewTracked()
                }
                recordUpdate(updateResults, timestamp, sourceInfo)
            }
            updateResults
        }
        // Returns null when the environment created no pageview, for example before recording
        // starts.
        if (!results.outcomes.pageviewCreated) return null
        val pageview = Pageview(
            results.current.environment.activeSession,
            results.current.pageview,
            sourceInfo?.libraryInfo,
            bridge,
            properties,
            contentProperties
        )
        Logger.info("Tracked pageview from ${sourceInfo?.name ?: "source"}.")
        Logger.debug("Pageview = $pageview")
        return pageview
    }

    override fun removeSource(name: String) {
        sourceRegistry.removeSource(name, environmentManager.getState())
    }

    /**
     * Listeners are removed for both true and false; they are added again only by startRecording.
     */
    override fun setEnabled(enabled: Boolean) {
        runSynchronized {
            val results = environmentManager.setEnabled(enabled)
            dispatchEnvironmentUpdate(results, Date(), null)
        }
        // Runs outside the lock, after sources have been told of the new enabled state.
        AppVisibilityTracker.removeListener(appStateListener)
        ActivityTracker.removeListener(activityListener)
    }

    override fun addSource(source: Source, markRecordingActive: Boolean, timestamp: Date) {
        sourceRegistry.addSource(source, markRecordingActive, timestamp, environmentManager.getState())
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
        // Setters run on the caller's thread; only commit is queued on the callbacks executor.
        val interaction = uncommittedInteractionEvent(timestamp, sourceInfo, pageview) ?: return
        interaction.setAction(action)
        interaction.setDescription(description)
        interaction.setNodes(nodes)
        interaction.setSourceName(sourceName)
        interaction.setCssContexts(cssContexts)
        interaction.setSourceProperties(sanitizeProperties(sourceProperties))
        sourceCallbacksExecutor.execute {
            interaction.commit()
        }
    }

    override fun removeProperty(name: String) {
        runSynchronized { environmentManager.removeProperty(name) }
    }

    override fun refreshBridge(bridge: RuntimeBridge, timestamp: Date) {
        sourceRegistry.refreshBridge(bridge, timestamp, environmentManager.getState())
    }
}
