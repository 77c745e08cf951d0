package job.core

/**
 * The nodes attached to a job, in the order they were added.
 */
public class NodeList : NodeBase() {
    /**
     * Not thread-safe by itself. Job locks the NodeList around each access.
     */
    internal val nodes = mutableListOf<JobNode>()
}
