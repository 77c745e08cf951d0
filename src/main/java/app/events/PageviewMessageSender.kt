package app.events

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import java.util.Date
import util.ProtoConverter
import dispatch.DispatchTarget
import pageview.SourceInfo

/**
 * Builds a pageview message for the active session and hands it, together with the dispatch
 * target, to the data store.
 */
internal class PageviewMessageSender(
    private val eventTracker: EventTracker,
    private val state: EnvironmentState,
    private val sessionInfo: SessionInfo,
    private val date: Date,
    private val dispatchTarget: DispatchTarget,
    private val pageviewInfo: PageviewInfo,
    private val sourceInfo: SourceInfo?
) {
    /**
     * All header fields are read from the state and session given at construction, so the message
     * matches the ids passed to sendMessage.
     */
    operator fun invoke() {
        val envManager = EventTracker.getDataStoreSdkOperationsStatic(eventTracker)

        val environmentId: String = state.envId
        val userId = state.userId
        val sessionId = sessionInfo.id

        val messageBuilder = Message.newBuilder()
        with(messageBuilder) {
            u(pageviewInfo.r())
            s(state.envId)
            F(state.userId)
            // Identity is set only when state.E() is true; otherwise the field stays unset.
            if (state.E()) {
                w(state.identity)
            }
            E(ProtoConverter.toTimestamp(Timestamp.newBuilder(), date))
            q(EventTracker.getInfoBuilderStatic(eventTracker).deviceInfo())
            o(EventTracker.getInfoBuilderStatic(eventTracker).getApplicationInfo())
            r(EventTracker.getInfoBuilderStatic(eventTracker).libraryInfo())
            // Set only when sourceInfo is present and toLibraryInfo yields a value.
            sourceInfo?.toLibraryInfo()?.let { D(it) }
            A(sessionInfo)
            y(pageviewInfo)
            n(ProtoConverter.convertProperties(state.propertiesMap))
            // An Empty payload is set on the message.
            x(Empty.j())
        }

        // The builder is passed unbuilt; the data store receives it together with the dispatch
        // target.
        envManager.sendMessage(environmentId, userId, sessionId, date, messageBuilder, dispatchTarget)
    }
}
