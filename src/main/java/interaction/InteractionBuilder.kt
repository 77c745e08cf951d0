package interaction

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import logging.Log2
import services.DataStoreSdkOperations
import transform.TransformContext
import util.ProtoConverter
import util.TaskExecutor

/**
 * An interaction message being built: the setters fill the interaction on the message's event,
 * and commit stores the message for the context's environment, user and session.
 */
class InteractionBuilder(
    private val messageBuilder: Message.Builder,
    private val dataStoreSdkOperations: DataStoreSdkOperations,
    sourceCallbacksExecutor: TaskExecutor,
    private val persistenceExecutor: TaskExecutor,
    private val transformContext: TransformContext
) {
    /**
     * Filled by the setters and copied onto the event only at commit.
     */
    private val interaction = Event.Interaction.newBuilder()

    fun setVisibilityState(state: Event.AppVisibility) {
        messageBuilder.eventBuilder.appVisibilityState = state
    }

    suspend fun setPageviewInfo(pageviewInfo: PageviewInfo) {
        messageBuilder.pageviewInfo = pageviewInfo
    }

    fun setAction(action: EventAction?) {
        // A null action leaves the kind unchanged.
        action?.let { interaction.kind = it.kind }
    }

    /**
     * The description is the interaction's callback name.
     */
    fun setDescription(description: String?) {
        description?.let { interaction.callbackName = it }
    }

    fun setNodes(nodes: List<Any>) {
        // Appends, so repeated calls add to the nodes already set; each node is stored as its
        // toString.
        interaction.addAllNodes(nodes.map { it.toString() })
    }

    fun setSourceName(sourceName: String?) {
        sourceName?.let { interaction.sourceName = it }
    }

    fun setCssContexts(cssContexts: List<Any>?) {
        // Appends like setNodes; null changes nothing.
        cssContexts?.let { contexts -> interaction.addAllCssContexts(contexts.map { it.toString() }) }
    }

    fun setSourceProperties(sourceProperties: Map<String, String>) {
        // Added to any properties already set; a key set again is overwritten.
        interaction.putAllSourceProperties(ProtoConverter.toPropertyMap(sourceProperties))
    }

    /**
     * Sets the interaction on the message's event and stores the message on the persistence
     * executor.
     */
    fun commit() {
        // The interaction is fixed here, so setter calls after commit don't reach this message.
        messageBuilder.eventBuilder.interaction = interaction.build()
        // The message builder is read later on the persistence executor, so it must not be changed
        // after commit.
        persistenceExecutor.execute {
            dataStoreSdkOperations.insertMessage(
                transformContext.environmentId,
                transformContext.userId,
                transformContext.sessionId,
                transformContext.timestamp,
                messageBuilder,
                transformContext
            )
            Log2.trace { "Committed interaction message:\n " + messageBuilder.build() }
        }
    }
}
