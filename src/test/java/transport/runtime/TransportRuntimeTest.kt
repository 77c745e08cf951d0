/*
 * Tests that TransportRuntime initializes only once and how it turns requests into stored events.
 * The runtime lives in a static component, which each test clears before and after it runs, so no
 * test sees another test's runtime. Sending goes through the scheduler into the in-memory event
 * store, so a test can read the event back by its context. The store keys on the whole context,
 * including priority.
 */
package transport.runtime

import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransportRuntimeTest {
    /**
     * The context has priority 0. The event sent below carries priority 2 and is stored under a
     * different context.
     */
    private val context = TransportContext("backend", 0)

    @Before
    @After
    fun reset() {
        // With the component cleared, getInstance fails again until initialize runs.
        TransportRuntime.component = null
    }

    private fun runtime(): TransportRuntime {
        TransportRuntime.initialize(RuntimeEnvironment.getApplication())
        return TransportRuntime.getInstance()
    }

    /**
     * The assertions below read the 2 as the stored event's priority and the 7 as its code.
     */
    private fun request(productData: EventInfo.ProductData?) = EventRequest(
        context, EventInfo(2, 7, productData, 3), "clicks", byteArrayOf(1, 2), r8.Encoding.of("json")
    )

    @Test
    fun initializeBuildsTheComponentOnce() {
        try {
            TransportRuntime.getInstance()
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("Not initialized!", e.message)
        }
        val runtime = runtime()
        val component = TransportRuntime.component
        // A second initialize keeps the existing component and runtime.
        TransportRuntime.initialize(RuntimeEnvironment.getApplication())
        assertSame(component, TransportRuntime.component)
        assertSame(runtime, TransportRuntime.getInstance())
        assertSame(component.runtime, runtime)
    }

    @Test
    fun sendStoresTheEventUnderTheEventsPriority() {
        val runtime = runtime()
        val before = System.currentTimeMillis()
        // Starts non-null, so a callback that never ran would fail the null check; success is
        // reported as null.
        var reported: Exception? = Exception("not reported")
        runtime.send(request(EventInfo.ProductData(42))) { reported = it }
        assertNull(reported)
        // Nothing is stored under the request's own priority-0 context; the event is keyed by the
        // context with its EventInfo priority.
        assertTrue(runtime.eventStore.loadBatch(context).isEmpty())
        val events = runtime.eventStore.loadBatch(context.withPriority(2))
        assertEquals(1, events.size)
        val event = events[0]
        // Wall time is read during send, so it falls between the two reads taken around the call.
        assertTrue(event.eventMillis in before..System.currentTimeMillis())
        // Exact equality relies on Robolectric's clock not moving between the send and this read.
        assertEquals(SystemClock.elapsedRealtime(), event.uptimeMillis)
        assertEquals("clicks", event.transportName)
        assertArrayEquals(byteArrayOf(1, 2), event.payload.bytes)
        assertEquals(r8.Encoding.of("json"), event.payload.encoding)
        assertEquals(7, event.code)
        assertEquals(42, event.productId)
    }

    @Test
    fun productIdIsSetOnlyWhenDataAndIdAreThere() {
        val runtime = runtime()
        // Both null product data and product data with a null id leave productId null.
        assertNull(runtime.buildEvent(request(null)).productId)
        assertNull(runtime.buildEvent(request(EventInfo.ProductData(null))).productId)
    }

    @Test
    fun createFactoryCarriesDeclaredEncodingsOrProto() {
        val runtime = runtime()
        val declared = setOf(r8.Encoding.of("json"), r8.Encoding.of("proto"))
        val withEncodings = object : SupportedEncodingsFactory {
            override fun getName() = "clicks"
            override fun getExtras() = byteArrayOf(9)
            override fun getSupportedEncodings() = declared
        }
        val plain = object : TransportFactory {
            override fun getName() = "views"
            override fun getExtras(): ByteArray? = null
        }
        val first = runtime.createFactory(withEncodings) as RuntimeTransportFactory
        assertEquals(declared, first.supportedEncodings)
        assertEquals("clicks", first.metadata.name)
        assertArrayEquals(byteArrayOf(9), first.metadata.extras)
        assertSame(runtime, first.runtime)
        val second = runtime.createFactory(plain) as RuntimeTransportFactory
        // A factory that declares no encodings gets proto only.
        assertEquals(setOf(r8.Encoding.of("proto")), second.supportedEncodings)
        assertEquals("views", second.metadata.name)
    }

    @Test
    fun closeClosesTheConfig() {
        runtime()
        val component = TransportRuntime.component
        val config = component.config
        assertTrue(config.isOpen)
        // Closing the component also closes the config that was opened when the runtime was
        // initialized.
        component.close()
        assertFalse(config.isOpen)
    }
}
