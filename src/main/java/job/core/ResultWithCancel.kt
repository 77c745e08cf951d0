package job.core

/**
 * A result paired with the handler to run if the operation that produced it is cancelled.
 */
internal data class ResultWithCancel(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (Throwable) -> Unit
) {
    /**
     * The text says CompletedWithCancellation, not the class name.
     */
    override fun toString(): String = "CompletedWithCancellation(result=$result, onCancellation=$onCancellation)"
}
