package app.events

import queue.EventQueue

/**
 * Wraps queue.flush so it can be passed as a plain function.
 */
class FlushLambda(private val queue: EventQueue) : () -> Unit {
    override fun invoke() {
        queue.flush()
    }
}
