/*
 * Fills PluginOperationQueue.operations with mixed ADD and REMOVE entries and applies them to a
 * HeapApi that logs each call. This checks which call each payload type leads to, and that the
 * list is empty afterwards.
 */
package heap.pageview

import api.HeapApi
import heap.pageview.PluginOperationQueue.OperationType.ADD
import heap.pageview.PluginOperationQueue.OperationType.REMOVE
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import queue.QueuedOperation
import registry.FakeSource

class PluginOperationQueueTest {
    @Test
    fun appliesQueuedOperationsInOrderThenEmpties() {
        val calls = mutableListOf<String>()
        val api = object : HeapApi {
            override fun registerBridge(bridge: RuntimeBridge, timestamp: Date) {
                // The log line holds the bridge name and the timestamp in milliseconds, so the
                // entry's date can be checked.
                calls += "register ${(bridge as FakeSource).name} ${timestamp.time}"
            }
            override fun unregisterSource(name: String) { calls += "unregister source $name" }
            override fun unregisterBridge(bridge: RuntimeBridge) {
                calls += "unregister bridge ${(bridge as FakeSource).name}"
            }
        }
        val bridge = FakeSource("b")
        val entry = object : PluginOperationQueue.OperationEntry() {
            override val bridge = bridge
            override val date = Date(5)
        }
        val queue = PluginOperationQueue()
        // REMOVE with a String unregisters a source, REMOVE with the bridge unregisters it, and
        // ADD with an OperationEntry registers its bridge with its date. ADD with a String and
        // REMOVE with an Int produce no call, as the expected list shows.
        queue.operations += listOf(QueuedOperation(REMOVE, "src"), QueuedOperation(ADD, entry),
            QueuedOperation(ADD, "not an entry"), QueuedOperation(REMOVE, 42), QueuedOperation(REMOVE, bridge))
        queue.applyPendingOperations(api)
        assertEquals(listOf("unregister source src", "register b 5", "unregister bridge b"), calls)
        assertTrue(queue.operations.isEmpty())
    }
}
