package job.core

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * Represents an exception that was thrown in the context of a structured concurrency.
 */
internal open class ThrowableResult(
    @JvmField val exception: Throwable,
    handled: Boolean = false
) {
    // 0: unhandled
    // 1: handled
    @Volatile
    private var _handled = if (handled) 1 else 0

    /** Returns `true` if the [exception] was marked as handled. */
    val isHandled: Boolean get() = handledUpdater.get(this) != 0
    /** Tries to mark this exception instance as handled */
    fun tryMarkHandled(): Boolean = handledUpdater.compareAndSet(this, 0, 1)

    override fun toString(): String = "${classSimpleName()}[$exception]"

    companion object {
        /**
         * The name must match the _handled field. compareAndSet(0, 1) means only the first
         * tryMarkHandled call returns true; later calls and calls on instances created as handled
         * return false.
         */
        private val handledUpdater: AtomicIntegerFieldUpdater<ThrowableResult> =
            AtomicIntegerFieldUpdater.newUpdater(ThrowableResult::class.java, "_handled")
    }
}
