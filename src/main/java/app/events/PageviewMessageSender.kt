package app.events

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import java.util.Date
import util.ProtoConverter
import transform.TransformContext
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
    private val dispatchTarget: TransformContext,
    private val pageviewInfo: PageviewInfo,
    private val sourceInfo: SourceInfo?
) {
    /**
     * All header fields are read from the state and session given at construction, so the message
     * matches the ids passed to insertMessage.
     */
    operator fun invoke() {
        val dataStore = eventTracker.dataStoreSdkOperations

        val environmentId: String = state.envId
        val userId = state.userId
        val sessionId = sessionInfo.id

        val messageBuilder = Message.newBuilder()
        with(messageBuilder) {
            setId(this@PageviewMessageSender.pageviewInfo.id)
            setEnvId(state.envId)
            setUserId(state.userId)
            // Identity is set only when state.hasIdentity() is true; otherwise the field stays unset.
            if (state.hasIdentity()) {
                setIdentity(state.identity)
            }
            setTime(ProtoConverter.toTimestamp(Timestamp.newBuilder(), date))
            setDevice(eventTracker.infoBuilder.deviceInfo)
            setApplication(eventTracker.infoBuilder.applicationInfo)
            setBaseLibrary(eventTracker.infoBuilder.baseLibraryInfo)
            // Set only when sourceInfo is present.
            sourceInfo?.libraryInfo?.let { setSourceLibrary(it) }
            setSessionInfo(this@PageviewMessageSender.sessionInfo)
            setPageviewInfo(this@PageviewMessageSender.pageviewInfo)
            putAllProperties(ProtoConverter.toPropertyMap(state.propertiesMap))
            // An Empty payload is set on the message.
            setPageview(Empty.getDefaultInstance())
        }

        // The builder is passed unbuilt; the data store receives it together with the dispatch
        // target.
        dataStore.insertMessage(environmentId, userId, sessionId, date, messageBuilder, dispatchTarget)
    }
}
