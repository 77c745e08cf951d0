/*
 * Builds one custom-event track message from an environment snapshot, a captured date, the
 * tracker's device, application and library info, and caller-supplied properties, then hands
 * storage to the tracker's persistence executor. Invoking builds the message synchronously on the
 * calling thread. Only the insert and the trace log run later on the executor. Implementing () ->
 * Unit lets the action be queued or called directly.
 */
package app.events

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import java.util.Date
import util.ProtoConverter
import util.IdGenerator
import logging.Log2
import transform.TransformContext
import app.lifecycle.EnvironmentInfo

class CustomEventBuildAction(
    private val tracker: EventTracker,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val date: Date,
    private val libraryInfo: CommonProtos.LibraryInfo?,
    private val pageviewInfo: CommonProtos.PageviewInfo,
    private val eventName: String,
    private val properties: Map<String, String>,
    private val sessionInfo: CommonProtos.SessionInfo,
    private val dispatchTarget: TransformContext
) : () -> Unit {
    override fun invoke() {
        val message = TrackProtos.Message.newBuilder()
        // The message id is new, while the optional libraryInfo argument is set separately below.
        message.setId(IdGenerator.generate())
        message.setEnvId(environment.envId)
        message.setUserId(environment.userId)

        if (environment.hasIdentity()) {
            message.setIdentity(environment.identity)
        }
        // The timestamp comes from the Date captured at construction, so the event records when it
        // was created, not when it was built or stored.
        message.setTime(ProtoConverter.toTimestamp(Timestamp.newBuilder(), date))
        message.setDevice(tracker.infoBuilder.deviceInfo)
        message.setApplication(tracker.infoBuilder.applicationInfo)
        message.setBaseLibrary(tracker.infoBuilder.baseLibraryInfo)
        // The base library is always set from the tracker, but the source library is set only when
        // the caller passed one; a null libraryInfo leaves the field unset.
        if (libraryInfo != null) {
            message.setSourceLibrary(libraryInfo)
        }
        message.setSessionInfo(environment.activeSession)
        message.setPageviewInfo(pageviewInfo)
        // Environment-wide properties go on the outer message, while the caller's per-event
        // properties go on the custom event below, so the two maps never merge.
        message.putAllProperties(ProtoConverter.toPropertyMap(environment.propertiesMap))
        val event = TrackProtos.Event.newBuilder()
        // Visibility is read from EnvironmentInfo when invoke runs, not when the action was
        // constructed.
        event.setAppVisibilityState(EnvironmentInfo.currentState.protoValue)
        val custom = TrackProtos.Event.Custom.newBuilder()
        custom.setName(eventName)
        custom.putAllProperties(ProtoConverter.toPropertyMap(properties))
        event.setCustom(custom.build())
        message.setEvent(event.build())
        // The insert is keyed by sessionInfo.id from the constructor, while the message's own
        // session info comes from environment.activeSession. The message is passed as a builder
        // and is built only for the trace log after the insert.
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
