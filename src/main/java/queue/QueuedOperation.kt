package queue

import heap.pageview.PluginOperationQueue

/**
 * One plug-in operation waiting to be applied: an added bridge entry, or a removed source name or
 * bridge.
 */
data class QueuedOperation(
    val type: PluginOperationQueue.OperationType,
    val value: Any,
)
