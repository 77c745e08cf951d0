package api

import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date

/**
 * The plug-in operations that queued bridge and source changes are applied to.
 */
interface HeapApi {
    /**
     * Heap queues these calls until its tracker exists, then hands them on to it.
     */
    fun registerBridge(bridge: RuntimeBridge, timestamp: Date)

    fun unregisterSource(name: String)

    fun unregisterBridge(bridge: RuntimeBridge)
}
