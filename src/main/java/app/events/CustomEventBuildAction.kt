package app.events

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import java.util.Date
import util.ProtoConverter
import util.LibraryInfoProvider
import logging.Log2
import dispatch.DispatchTarget
import environment.EnvironmentInfo

/**
 * Builds one custom event message from the environment and device state at call time and queues it
 * for storage.
 */
class CustomEventBuildAction(
    private val tracker: EventTracker,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val date: Date,
    private val libraryInfo: CommonProtos.LibraryInfo?,
    private val pageviewInfo: CommonProtos.PageviewInfo,
    private val eventName: String,
    private val properties: Map<String, String>,
    private val sessionInfo: CommonProtos.SessionInfo,
    private val dispatchTarget: DispatchTarget
) : () -> Unit {
    override fun invoke() {
        val message = TrackProtos.Message.newBuilder()
        // Library info comes from a fresh provider call, while the optional libraryInfo argument
        // is set separately below.
        message.u(LibraryInfoProvider.create())
        message.s(environment.envId)
        message.F(environment.userId)

        if (environment.E()) {
            message.w(environment.x())
        }
        message.E(ProtoConverter.toTimestamp(Timestamp.newBuilder(), date))
        message.q(tracker.infoBuilder.deviceInfo)
        message.o(tracker.infoBuilder.applicationInfo)
        message.r(tracker.infoBuilder.baseLibraryInfo)
        if (libraryInfo != null) {
            message.D(libraryInfo)
        }
        // Session info in the message comes from the environment, but the row is stored under the
        // sessionInfo argument's id.
        message.A(environment.t())
        message.y(pageviewInfo)
        message.n(ProtoConverter.toPropertyMap(environment.propertiesMap))
        val event = TrackProtos.Event.newBuilder()
        // Environment info is captured when the message is built, not when it is stored.
        event.f(EnvironmentInfo.current().toProto())
        val custom = TrackProtos.Event.Custom.newBuilder()
        custom.g(eventName)
        custom.f(ProtoConverter.toPropertyMap(properties))
        event.g(custom.build())
        message.t(event.build())
        // The builder is shared with the executor task, so it is only built there when the message
        // is stored and logged.
        tracker.persistenceExecutor.execute {
            tracker.dataStoreSdkOperations.insertMessage(
                environment.envId,
                environment.userId,
                sessionInfo.id,
                date,
                message,
                dispatchTarget
            )
            Log2.trace {
                "Committed custom event message:\n " + message.build()
            }
        }
    }
}
