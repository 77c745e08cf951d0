package job.core

/**
 * State of a job that has not completed yet.
 */
internal interface Incomplete {
    val isActive: Boolean
    /**
     * May be null, so check it before use.
     */
    val list: NodeList?
}
