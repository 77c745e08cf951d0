/*
 * Unit tests for small job-core pieces, each independent of the others: a node that joins a Job
 * and leaves it on dispose, a throwable result whose handled flag can be claimed once, a context
 * element found through its key, and the text form of a result paired with a cancel handler.
 */
package job.core

import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class JobCoreTest {
    private class TestNode : JobNode()

    @Test
    fun nodeLeavesItsJobOnDispose() {
        val job = Job()
        val node = TestNode()
        job.attach(node)
        assertEquals(listOf(node), job.nodes)
        /**
         * Checked while the node is attached, so the bracketed part shows the hash of the job it
         * belongs to.
         */
        assertEquals("TestNode@${node.hexHash()}[job@${job.hexHash()}]", node.toString())
        node.dispose()
        assertTrue(job.nodes.isEmpty())
    }

    @Test
    fun throwableIsMarkedHandledOnce() {
        val result = ThrowableResult(IllegalStateException("x"))
        assertFalse(result.isHandled)
        assertTrue(result.tryMarkHandled())
        // Claiming works only the first time, and a result built with handled = true refuses even
        // its first claim.
        assertFalse(result.tryMarkHandled())
        assertTrue(result.isHandled)
        assertFalse(ThrowableResult(IllegalStateException(), handled = true).tryMarkHandled())
        assertEquals("ThrowableResult[java.lang.IllegalStateException: x]", result.toString())
    }

    @Test
    fun interceptorElementIsFoundByItsKey() {
        val element = InterceptorElement()
        val context = Dispatchers.Default + element
        assertSame(element, context[InterceptorElement])
        // The lookup returns the same instance, so setting the flag through the context changes
        // the element itself.
        context[InterceptorElement]!!.dispatchRequired = true
        assertTrue(element.dispatchRequired)
    }

    @Test
    fun resultWithCancelText() {
        val handler: (Throwable) -> Unit = {}
        assertEquals(
            "CompletedWithCancellation(result=42, onCancellation=$handler)",
            ResultWithCancel(42, handler).toString()
        )
    }
}
