package app.events

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.VersionChange
import java.util.Date
import util.LibraryInfoProvider
import util.ProtoConverter
import dispatch.DispatchTarget
import recording.Outcomes
import tracking.EnvironmentInfo

/**
 * Builds a version change event message, carrying the previously recorded and the current
 * application info, and hands it to the data store.
 */
internal class VersionChangeMessageSender(
    private val eventTracker: EventTracker,
    private val state: EnvironmentState,
    private val sessionInfo: SessionInfo,
    private val date: Date,
    private val dispatchTarget: DispatchTarget,
    private val pageviewInfo: PageviewInfo,
    private val outcomes: Outcomes
) {
    /**
     * Same header as the pageview message, but the message carries a VersionChange event instead
     * of an Empty payload.
     */
    operator fun invoke() {
        val envManager = EventTracker.getDataStoreSdkOperationsStatic(eventTracker)

        val environmentId = state.envId
        val userId = state.userId
        val sessionId = sessionInfo.id

        val messageBuilder = Message.newBuilder()
        messageBuilder.apply {
            // Uses LibraryInfoProvider.libraryId() here rather than a value from the pageview.
            u(LibraryInfoProvider.libraryId())
            s(state.envId)
            F(state.userId)
            if (state.E()) {
                w(state.identity)
            }
            E(ProtoConverter.toTimestamp(Timestamp.newBuilder(), date))
            q(EventTracker.getInfoBuilderStatic(eventTracker).deviceInfo())
            o(EventTracker.getInfoBuilderStatic(eventTracker).getApplicationInfo())
            r(EventTracker.getInfoBuilderStatic(eventTracker).libraryInfo())
            A(sessionInfo)
            y(pageviewInfo)
            n(ProtoConverter.convertProperties(state.propertiesMap))
            val eventBuilder = Event.newBuilder().apply {
                // The event's f takes the application info from the recording state, while the
                // VersionChange's f below takes the current info from the info builder.
                f(EnvironmentInfo.recordingState().applicationInfo())
                VersionChange.newBuilder().apply {
                    // With no previously observed version, g is left unset and only the current
                    // application info is carried.
                    outcomes.lastObservedVersion?.let { g(it) }
                    f(EventTracker.getInfoBuilderStatic(eventTracker).getApplicationInfo())
                }.also {
                    // The VersionChange is built and attached to the event before the event itself
                    // is built on the next step.
                    j(it.build())
                }
            }
            t(eventBuilder.build())
        }
        envManager.sendMessage(
            environmentId, userId, sessionId, date,
            messageBuilder, dispatchTarget
        )
    }

}
