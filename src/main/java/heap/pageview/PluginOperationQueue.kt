package heap.pageview

import api.HeapApi
import io.heap.core.api.plugin.contract.RuntimeBridge
import queue.QueuedOperation
import java.util.Date

/**
 * Holds queued bridge and source operations and applies them to a [HeapApi].
 *
 * Added entries register a bridge; removed entries unregister a source by name or a bridge.
 * Applying the operations empties the queue.
 */
class PluginOperationQueue {
  abstract class OperationEntry {
    abstract val bridge: RuntimeBridge
    abstract val date: Date
  }

  enum class OperationType {
    ADD,
    REMOVE,
  }

  val operations = mutableListOf<QueuedOperation>()

  /**
   * Runs in queued order. Values of an unexpected type are skipped. A REMOVE string unregisters a
   * source by name; otherwise a bridge is unregistered.
   */
  fun applyPendingOperations(heapApi: HeapApi) {
    for (queuedOperation in operations) {
      when (queuedOperation.type) {
        OperationType.ADD -> {
          (queuedOperation.value as? OperationEntry)?.let {
            heapApi.registerBridge(it.bridge, it.date)
          }
        }
        OperationType.REMOVE -> {
          (queuedOperation.value as? String)?.let { heapApi.unregisterSource(it) }
              ?: (queuedOperation.value as? RuntimeBridge)?.let { heapApi.unregisterBridge(it) }
        }
      }
    }
    // Cleared after the loop, so a later call applies only newly queued operations.
    operations.clear()
  }
}
