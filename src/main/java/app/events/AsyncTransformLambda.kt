/*
 * Runs the tracker's asynchronous transform pipeline on one context when invoked.
 */
package app.events

import transform.TransformContext

class AsyncTransformLambda(
    private val tracker: EventTracker,
    private val target: TransformContext
) : () -> Unit {
    override fun invoke() {
        tracker.asyncTransformPipeline.process(target)
    }
}
