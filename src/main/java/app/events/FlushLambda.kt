package app.events

import interaction.InteractionBuilder

/**
 * Wraps queue.commit so it can be passed as a plain function.
 */
class FlushLambda(private val queue: InteractionBuilder) : () -> Unit {
    override fun invoke() {
        queue.commit()
    }
}
