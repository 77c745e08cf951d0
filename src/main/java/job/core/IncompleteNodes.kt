package job.core

/**
 * A node that can be taken out of the job it is attached to.
 */
public interface IncompleteNodes {
    /**
     * Takes this node out of the job it is attached to.
     */
    fun dispose()
}
