package job.core

/**
 * Holds the nodes attached to it until each is disposed.
 */
public class Job {
    private val list = NodeList()

    /**
     * A copy, so callers can iterate while nodes are attached or removed.
     */
    val nodes: List<JobNode> get() = synchronized(list) { list.nodes.toList() }

    fun attach(node: JobNode) {
        // The node learns its job before it is listed.
        node.job = this
        synchronized(list) { list.nodes.add(node) }
    }

    internal fun removeNode(node: JobNode) {
        synchronized(list) { list.nodes.remove(node) }
    }
}
