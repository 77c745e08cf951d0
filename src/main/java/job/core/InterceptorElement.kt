package job.core

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Context element holding a flag that records whether a dispatch is required.
 */
internal class InterceptorElement : AbstractCoroutineContextElement(InterceptorKey) {
    /**
     * Plain mutable field with no getter or setter; code reading this element from the same
     * context sees one shared flag. The companion is the key, so context[InterceptorElement] finds
     * it.
     */
    @JvmField
    var dispatchRequired = false

    /**
     * Key under which this element is stored in a context.
     */
    companion object InterceptorKey : CoroutineContext.Key<InterceptorElement>
}
