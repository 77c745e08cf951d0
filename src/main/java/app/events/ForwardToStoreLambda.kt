package app.events

import dispatch.DispatchTarget

class ForwardToStoreLambda(
    private val tracker: EventTracker,
    private val target: DispatchTarget
) : () -> Unit {
    override fun invoke() {
        // Dispatches the same target on the tracker's async pipeline per call.
        EventTracker.getAsyncPipeline(tracker).dispatch(target)
    }
}
