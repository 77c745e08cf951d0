/*
 * Applies the outcome flags of one recording-state update, fanning each change out to sources,
 * runtime bridges, the tracker's persistence executor and session actions. Source and bridge
 * callbacks run inline through runBlocking, so invoke blocks its caller until each has finished.
 * Storage work is submitted to the executor instead: transforms, identity changes, sessions,
 * pageviews, version changes, purging and environment updates. Block order matters: stop
 * notifications come before start handling, startRecording reaches each bridge before any
 * session-start notification, and cleanup is queued only after the session and pageview inserts.
 * The new environment state is read once at the start and shared by every step.
 */
package app.events

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.common.proto.TrackProtos
import pageview.SourceInfo
import activity.ActivityRecord
import recording.UpdateResults
import java.util.Date
import util.ProtoConverter
import logging.Log2
import io.heap.core.api.plugin.contract.Source
import session.SessionActions
import transform.TransformContext
import kotlinx.coroutines.runBlocking

class RecordingStateAction(
    private val updateResults: UpdateResults,
    private val dispatchTarget: TransformContext?,
    private val sources: Map<String, Source>,
    private val bridges: List<RuntimeBridge>,
    private val tracker: EventTracker,
    private val date: Date,
    private val foregrounded: Boolean,
    private val activityRecord: ActivityRecord?,
    private val sourceInfo: SourceInfo?
) : () -> Unit {
    override fun invoke() {
        // Every branch below is chosen from these outcome flags, and several can be true in the
        // same update.
        val metadata = updateResults.outcomes
        val environmentStateAfterChange = updateResults.current.environment
        val currentSessionInfo = environmentStateAfterChange.activeSession
        val currentPageviewInfo = environmentStateAfterChange.activeUnattributedPageview
        val newPageviewInfo = updateResults.current.lastPageviewInfo
        // The transform lambda is submitted before any other executor work from this call. Without
        // a dispatch target it is skipped, as are the session, pageview and version inserts
        // further down.
        if (dispatchTarget != null) {
            tracker.persistenceExecutor.execute(
                AsyncTransformLambda(
                    tracker,
                    dispatchTarget
                )
            )
        }

        // Stop notifications are sent only for a pure stop. For example, stopped=true with
        // started=true means a restart, so the stop loops are skipped and only the start handling
        // below runs.
        if (metadata.recordingStopped && !metadata.recordingStarted) {
            for (entry in sources) {
                // Each runBlocking waits for one source's notifier to finish before the next
                // source is notified, and the loop order follows the map's iteration order.
                runBlocking { StopRecordingNotifier(entry)() }
                Log2.debug("Source " + entry.key + " has completed all work related to stopRecording.")
            }
            for (bridge in bridges) {
                runBlocking { BridgeStopRecordingNotifier(bridge)() }
                Log2.debug(
                    "Bridge of type " + bridge.javaClass.simpleName + " has completed all work related to stopRecording."
                )
            }
        }
        if (metadata.identitySet) {
            tracker.persistenceExecutor.execute {
                UserIdentityUpdater(
                    tracker,
                    environmentStateAfterChange,
                    date,
                    metadata
                )()
            }
        }

        if (metadata.userCreated) {
            tracker.persistenceExecutor.execute {
                IdentityReset(
                    tracker,
                    environmentStateAfterChange
                )()
            }
        }

        // Each source receives the full current state, the outcome flags, the foreground flag and
        // any activity record, one at a time and blocking.
        if (metadata.recordingStarted) {
            for (entry in sources) {
                runBlocking {
                    RecordingStarter(entry, updateResults.current, metadata, foregrounded, date, activityRecord)()
                }
                Log2.debug("Source " + entry.key + " has completed all work related to startRecording")
            }
            for (bridge in bridges) {
                runBlocking {
                    // onStartRecording always runs first. The foreground callbacks after it are
                    // each conditional: application only when foregrounded, activity only when a
                    // record was passed.
                    bridge.onStartRecording(updateResults.current.options)
                    // Foreground notifications are skipped when a new session was started.
                    if (metadata.sessionCreated) {
                        return@runBlocking
                    }
                    if (foregrounded) {
                        bridge.onApplicationForegrounded(date)
                    }
                    if (activityRecord != null) {
                        bridge.onActivityForegrounded(activityRecord, date)
                    }
                }
                Log2.debug(
                    "Bridge of type " + bridge.javaClass.simpleName + " has completed all work related to startRecording."
                )
            }
            // The upload interval option is multiplied by 1000 before scheduling, so a value of 15
            // becomes 15000.
            tracker.uploadCoordinatorService.schedule(updateResults.current.options.uploadInterval
                    * 1000L)
        }
        // The stored session and its opening pageview are queued only when a dispatch target
        // exists. The refreshes and session-start notifications below run regardless.
        if (metadata.sessionCreated) {
            if (dispatchTarget != null) {
                tracker.persistenceExecutor.execute {
                    // The final argument is true when no metadata was received in this update.
                    tracker.dataStoreSdkOperations.insertSession(
                        environmentStateAfterChange,
                        environmentStateAfterChange.userId,
                        currentSessionInfo.id,
                        date,
                        currentSessionInfo,
                        dispatchTarget,
                        !metadata.receivedMetadata
                    )
                    tracker.dataStoreSdkOperations.insertMessage(
                        environmentStateAfterChange.envId,
                        environmentStateAfterChange.userId,
                        currentSessionInfo.id,
                        date,
                        TrackProtos.Message.newBuilder().apply {
                            // The opening pageview message reuses the unattributed pageview's id
                            // and carries an empty Pageview payload as its event.
                            setId(currentPageviewInfo.id)
                            setEnvId(environmentStateAfterChange.envId)
                            setUserId(environmentStateAfterChange.userId)

                            if (environmentStateAfterChange.hasIdentity()) {
                                setIdentity(environmentStateAfterChange.identity)
                            }
                            setTime(ProtoConverter.toTimestamp(Timestamp.newBuilder(), date))
                            setDevice(tracker.infoBuilder.deviceInfo)
                            setApplication(tracker.infoBuilder.applicationInfo)
                            setBaseLibrary(tracker.infoBuilder.baseLibraryInfo)
                            setSessionInfo(currentSessionInfo)
                            setPageviewInfo(currentPageviewInfo)
                            putAllProperties(ProtoConverter.toPropertyMap(environmentStateAfterChange.propertiesMap))
                            setPageview(Empty.getDefaultInstance())
                        },
                        dispatchTarget,
                    )
                }
            }
            // Sources, then bridges, are notified of the new session between two
            // refreshEnvironment calls, each blocking until complete.
            tracker.refreshEnvironment()
            for (entry in sources) {
                runBlocking { SessionStartNotifier(entry, currentSessionInfo, date)() }
            }
            for (bridge in bridges) {
                runBlocking { BridgeSessionStartNotifier(bridge, currentSessionInfo, date)() }
            }
            tracker.refreshEnvironment()
        }
        if (metadata.sessionResumed) {
            tracker.refreshEnvironment()
        }
        // This message uses lastPageviewInfo from the new state and the optional sourceInfo, not
        // the unattributed pageview used by the session and version messages.
        if (metadata.sourcePageviewTracked) {
            if (dispatchTarget != null) {
                tracker.persistenceExecutor.execute {
                    PageviewMessageSender(
                        tracker,
                        environmentStateAfterChange,
                        currentSessionInfo,
                        date,
                        dispatchTarget,
                        newPageviewInfo,
                        sourceInfo
                    )()
                }
            }
        }
        if (metadata.versionChanged) {
            if (dispatchTarget != null) {
                tracker.persistenceExecutor.execute {
                    VersionChangeMessageSender(
                        tracker, environmentStateAfterChange, currentSessionInfo, date, dispatchTarget,
                        currentPageviewInfo, metadata
                    )()
                }
            }
        }
        // This second recordingStarted block sits after the session and pageview blocks, so the
        // purge is submitted after their inserts.
        if (metadata.recordingStarted) {
            tracker.persistenceExecutor.execute {
                ExpiredEventPurger(
                    tracker,
                    environmentStateAfterChange,
                    currentSessionInfo,
                    date,
                    updateResults.current
                )()
            }

            // An environmentUpdateValue of -1 means no EnvironmentUpdater is queued.
            if (updateResults.current.options.environmentUpdateValue != -1L) {
                tracker.persistenceExecutor.execute {
                    EnvironmentUpdater(tracker, updateResults.current)()
                }
            }
        }
        // Session actions are updated synchronously on the calling thread, not on the executor,
        // when either a session or a user was created.
        if (metadata.sessionCreated || metadata.userCreated) {
            SessionActions.update(environmentStateAfterChange, date)
        }
    }
}
