package app.events

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.VersionChange
import java.util.Date
import util.IdGenerator
import util.ProtoConverter
import transform.TransformContext
import recording.Outcomes
import app.lifecycle.EnvironmentInfo

/**
 * Builds a version change event message, carrying the previously recorded and the current
 * application info, and hands it to the data store.
 */
internal class VersionChangeMessageSender(
    private val eventTracker: EventTracker,
    private val state: EnvironmentState,
    private val sessionInfo: SessionInfo,
    private val date: Date,
    private val dispatchTarget: TransformContext,
    private val pageviewInfo: PageviewInfo,
    private val outcomes: Outcomes
) {
    /**
     * Same header as the pageview message, but the message carries a VersionChange event instead
     * of an Empty payload.
     */
    operator fun invoke() {
        val dataStore = eventTracker.dataStoreSdkOperations

        val environmentId = state.envId
        val userId = state.userId
        val sessionId = sessionInfo.id

        val messageBuilder = Message.newBuilder()
        messageBuilder.apply {
            // Uses a new id here rather than a value from the pageview.
            setId(IdGenerator.generate())
            setEnvId(state.envId)
            setUserId(state.userId)
            if (state.hasIdentity()) {
                setIdentity(state.identity)
            }
            setTime(ProtoConverter.toTimestamp(Timestamp.newBuilder(), date))
            setDevice(eventTracker.infoBuilder.deviceInfo)
            setApplication(eventTracker.infoBuilder.applicationInfo)
            setBaseLibrary(eventTracker.infoBuilder.baseLibraryInfo)
            setSessionInfo(this@VersionChangeMessageSender.sessionInfo)
            setPageviewInfo(this@VersionChangeMessageSender.pageviewInfo)
            putAllProperties(ProtoConverter.toPropertyMap(state.propertiesMap))
            val eventBuilder = Event.newBuilder().apply {
                // The event carries the app's visibility, while the VersionChange below takes the
                // current info from the info builder.
                setAppVisibilityState(EnvironmentInfo.currentState.protoValue)
                VersionChange.newBuilder().apply {
                    // With no previously observed version, the previous version is left unset and
                    // only the current application info is carried.
                    outcomes.lastObservedVersion?.let { setPreviousVersion(it) }
                    setCurrentVersion(eventTracker.infoBuilder.applicationInfo)
                }.also {
                    // The VersionChange is built and attached to the event before the event itself
                    // is built on the next step.
                    setVersionChange(it.build())
                }
            }
            setEvent(eventBuilder.build())
        }
        dataStore.insertMessage(
            environmentId, userId, sessionId, date,
            messageBuilder, dispatchTarget
        )
    }

}
