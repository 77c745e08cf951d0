/*
 * Drives the bridge only through invokeBridgeMethod, with method names and argument maps. It
 * checks the results, the tracker's pending upload data for the test environment, and the entries
 * written under the Heap log tag. Each test starts with no tracker and ends by stopping recording
 * and restoring INFO logging. Messages are stored off the calling thread, so checks on them poll
 * through await.
 */
package app.bridge

import android.util.Log
import collector.Collector
import io.heap.core.Heap
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.TrackProtos.Message
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Date
import kotlinx.coroutines.runBlocking
import logging.Log2
import logging.LogLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import pageview.Pageview
import pageview.PageviewProperties
import pageview.SourceInfo
import registry.FakeSource

@RunWith(RobolectricTestRunner::class)
class HeapBridgeTest {
    private val bridge = HeapBridge(RuntimeEnvironment.getApplication())

    @Before
    fun freshTracker() {
        // Clearing the shared tracker makes each test's start build a new one.
        Heap.tracker = null
    }

    @After
    fun stop() {
        Heap.stopRecording()
        // One test lowers the level to DEBUG; this puts it back for the next test.
        Log2.logLevel = LogLevel.INFO
    }

    private fun call(method: String, vararg arguments: Pair<String, Any?>) = bridge.invokeBridgeMethod(method, mapOf(*arguments))

    private fun start(vararg options: Pair<String, Any?>) = call("startRecording", "environmentId" to ENV, "options" to mapOf(*options))

    private fun logged(text: String, level: Int = Log.ERROR) =
        ShadowLog.getLogsForTag("Heap").any { it.type == level && it.msg.contains(text) }

    /**
     * Polls every 20 ms and fails the test once 5 seconds pass with the condition still false.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Reads what waits for upload for ENV. It throws if no tracker exists, so call it only after a
     * start.
     */
    private fun pending() = Heap.tracker!!.dataStoreUploaderOperations.pending(ENV)

    /**
     * Only event messages count, so pageview messages never match. The list is read again after
     * the wait, so the message returned is the first match at that moment.
     */
    private fun awaitEvent(match: (Message) -> Boolean): Message {
        await { pending().messages.any { it.hasEvent() && match(it) } }
        return pending().messages.first { it.hasEvent() && match(it) }
    }

    @Test
    fun startAndStopRecordingWithTheGetters() {
        assertNull(call("userId"))
        assertNull(start())
        assertEquals(ENV, call("environmentId"))
        val userId = call("userId") as String
        val sessionId = call("sessionId") as String
        assertEquals(sessionId, call("fetchSessionId"))
        assertNull(call("identity"))
        call("identify", "identity" to "ann")
        assertEquals("ann", call("identity"))
        call("resetIdentity")
        assertNull(call("identity"))
        // Resetting the identity also gives a new user id, not just a cleared identity.
        assertNotEquals(userId, call("userId"))

        val user = call("userId")
        // Stopping clears the environment but keeps the user, so a plain restart reports the same
        // user id.
        assertNull(call("stopRecording"))
        assertNull(call("environmentId"))
        start()
        assertEquals(user, call("userId"))
    }

    @Test
    fun trackAndTrackPageview() {
        start()
        val first = call("trackPageview", "title" to "Home") as Map<*, *>
        val second = call("trackPageview", "title" to "Cart") as Map<*, *>
        assertEquals(call("sessionId"), first["sessionId"])
        call("track", "event" to "bought", "properties" to mapOf("price" to 3), "pageviewKey" to first["pageviewKey"])
        val message = awaitEvent { it.event.custom.name == "bought" }
        assertEquals(first["pageviewKey"], message.pageviewInfo.id)
        assertEquals("Home", message.pageviewInfo.title)
        assertEquals("3", message.event.custom.propertiesMap["price"]!!.stringValue)
        assertNotEquals(first["pageviewKey"], second["pageviewKey"])

        // Two titled pageviews plus 98 untitled ones make 100 keys. The 101st call names a dead
        // key and reports that key and the oldest 20 of the 100 as removed.
        val keys = listOf(first["pageviewKey"], second["pageviewKey"]) +
            (3..100).map { (call("trackPageview") as Map<*, *>)["pageviewKey"] }
        val last = call("trackPageview", "deadKeys" to listOf("gone")) as Map<*, *>
        assertEquals(setOf("gone") + keys.take(20), (last["removedKeys"] as List<*>).toSet())

        // A non-string event name fails the call with an exception and an error log.
        assertThrows(IllegalArgumentException::class.java) { call("track", "event" to 7) }
        assertTrue(logged("HeapBridgeSupport.track received an invalid event name"))
    }

    @Test
    fun trackInteractionWithATargetAndWithASelector() {
        start()
        // A map target is stored as its text in the nodes list, as {id=buy}; a string target goes
        // to the CSS contexts instead.
        call("trackInteraction", "interactionTarget" to mapOf("id" to "buy"), "interactionType" to "click", "callbackName" to "onBuy")
        call("trackInteraction", "interactionTarget" to "#buy", "interactionType" to "touch")
        val click = awaitEvent { it.event.interaction.kind == "click" }.event.interaction
        assertEquals("onBuy", click.callbackName)
        assertEquals(listOf("{id=buy}"), click.nodesList)
        val touch = awaitEvent { it.event.interaction.kind == "touch" }.event.interaction
        assertEquals(listOf("#buy"), touch.cssContextsList)
    }

    @Test
    fun eventAndUserProperties() {
        start()
        call("addEventProperties", "properties" to mapOf("a" to "1", "b" to "2", "c" to "3"))
        // Removing one name leaves the rest, and clearing removes all of them, as the two tracked
        // events show.
        call("removeEventProperty", "name" to "a")
        call("track", "event" to "first")
        assertEquals(setOf("b", "c"), awaitEvent { it.event.custom.name == "first" }.propertiesMap.keys)
        call("clearEventProperties")
        call("track", "event" to "second")
        assertEquals(emptySet<String>(), awaitEvent { it.event.custom.name == "second" }.propertiesMap.keys)
        call("addUserProperties", "properties" to mapOf("plan" to "pro"))
        await { pending().userUpdates.any { it.propertiesMap == mapOf("plan" to "pro") } }
    }

    @Test
    fun loggerAndAttachMethods() {
        // Logging through the bridge returns null and writes the message at the requested level,
        // prefixed with the source in brackets.
        assertNull(call("heapLogger_log", "logLevel" to "warn", "message" to "hi", "source" to "js"))
        assertTrue(logged("[js] hi", Log.WARN))
        call("heapLogger_setLogLevel", "logLevel" to "debug")
        assertEquals("debug", call("heapLogger_logLevel"))
        assertEquals(false, call("attachLogChannel"))
        assertEquals(false, call("attachRuntimeBridge"))
        // An unknown method name throws UnknownMethodException after a DEBUG log naming it.
        assertThrows(UnknownMethodException::class.java) { call("nothing") }
        assertTrue(logged("received an unknown method invocation: nothing.", Log.DEBUG))
    }

    @Test
    fun aMissingRequiredArgumentFailsTheCall() {
        // Calling identify with no identity argument throws and logs an error naming the method
        // and the argument.
        assertThrows(IllegalArgumentException::class.java) { call("identify") }
        assertTrue(logged("HeapBridgeSupport.identify received an invalid identity and will not complete the bridged method call."))
    }

    @Test
    fun queuedBridgeIsRegisteredOnceTheTrackerExistsAndItsCallbacksLogNoDelegate() {
        // The bridge is registered before any tracker exists, and the start then adds it to the
        // source registry. It has no delegate, so its session and start callbacks log errors and
        // reissuePageview gives null.
        Heap.registerBridge(bridge, Date())
        start()
        assertTrue(bridge in Heap.tracker!!.sourceRegistry.bridges)
        // The callbacks run off the test thread, so the session-start error is awaited. Once it
        // appears, the start-recording error is expected to be logged already.
        await { logged("Runtime bridge threw an error while handling session start.") }
        assertTrue(logged("Runtime bridge threw an error while handling start recording."))
        assertTrue(ShadowLog.getLogsForTag("Heap").any { it.msg.contains("No delegate") })
        assertNull(runBlocking { bridge.reissuePageview(Pageview.defaultInstance, "s", null) })
    }

    @Test
    fun stopRecordingWithDeleteUserMakesTheNextStartANewUser() {
        start()
        val userId = call("userId")
        // deleteUser drops the stored user, so the next start makes a new id.
        call("stopRecording", "deleteUser" to true)
        start()
        assertNotEquals(userId, call("userId"))
    }

    @Test
    fun sourceRegisteredAfterTheStartIsToldOfItAndGivesItsPageview() {
        start()
        // A source registered after recording has started is still told of the start, which shows
        // as lib start in its log.
        val source = FakeSource("lib")
        Heap.registerSource(source)
        val library = SourceInfo("lib", LibraryInfo.newBuilder().setName("lib").build())
        source.active = Heap.trackPageview(PageviewProperties(title = "Lib"), sourceInfo = library)
        Heap.trackPageview(PageviewProperties(title = "Last"))
        Heap.track("tap", sourceInfo = library)
        // The event tracked with the library's source info carries that source's own pageview, not
        // the later Last pageview.
        assertEquals(source.active!!.pageviewInfo, awaitEvent { it.event.custom.name == "tap" }.pageviewInfo)
        await { "lib start" in source.log }
    }

    @Test
    fun uploadsReachTheCollectorAndAreNoLongerPending() {
        val collector = Collector().start()
        try {
            // uploadInterval is in seconds, so 0.1 gives about 100 ms between uploads. The base
            // URI sends the uploads to the local collector.
            start("baseUri" to collector.baseUri.toString(), "uploadInterval" to 0.1, "environmentUpdateValue" to 7)
            call("identify", "identity" to "ann")
            call("track", "event" to "bought")
            await { collector.received.any { it.event.custom.name == "bought" } }
            // After a successful upload nothing stays pending: no messages, no user updates and no
            // environment update.
            await { pending().run { messages.isEmpty() && userUpdates.isEmpty() && environmentUpdate == null } }
            assertTrue(collector.receivedUserUpdates.any { it.identity == "ann" })
            assertEquals(listOf(7L), collector.receivedEnvironmentUpdates.map { it.value })
        } finally {
            collector.stop()
        }
    }

    @Test
    fun aFailedUploadStaysPending() {
        // Binding to port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so each upload to it fails.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // The upload failure log is written only at DEBUG level.
        Log2.logLevel = LogLevel.DEBUG
        start("baseUri" to "http://127.0.0.1:$port/", "uploadInterval" to 0.1)
        call("track", "event" to "bought")
        awaitEvent { it.event.custom.name == "bought" }
        // Logs are cleared once the event is stored, so the wait sees only failures after that
        // point.
        ShadowLog.clear()
        await { logged("Upload to http://127.0.0.1:$port/ failed.", Log.DEBUG) }
        assertTrue(pending().messages.any { it.event.custom.name == "bought" })
    }

    private companion object {
        const val ENV = "env-1"
    }
}
