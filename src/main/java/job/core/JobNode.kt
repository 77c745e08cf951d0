/*
 * Base node attached to a Job; disposing it asks that job to remove it.
 */
package job.core

public abstract class JobNode : NodeBase(), Incomplete, IncompleteNodes {
    override val list: NodeList? get() = null
    /**
     * Must be set before dispose or toString runs, or both throw.
     */
    internal lateinit var job: Job
    override val isActive: Boolean get() = true

    override fun dispose() {
        job.removeNode(this)
    }

    override fun toString(): String = "${classSimpleName()}@${hexHash()}[job@${job.hexHash()}]"
}
