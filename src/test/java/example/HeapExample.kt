/*
 * Runs a whole bridge session against a local Collector. HeapBridge is driven by method name with
 * an argument map, and each answer is printed. The test then polls until the collector holds an
 * interaction and a user update, stops recording and the collector, and prints what arrived.
 * startRecording has to come first, because it hands over the collector's base URI. The pageview
 * key returned by trackPageview is passed on to track. Nothing is asserted: the printed output is
 * the result.
 */
package example

import app.bridge.HeapBridge
import collector.Collector
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The example: Robolectric is the host app, which starts the collector and records through
 * HeapBridge.invokeBridgeMethod, printing each answer, the library's log, and then what the
 * collector received.
 */
@RunWith(RobolectricTestRunner::class)
class HeapExample {
    @Test
    fun run() {
        // Sends Android log output to stdout, so the library's own log lines appear between the
        // printed answers.
        ShadowLog.stream = System.out
        val collector = Collector().start()
        val bridge = HeapBridge(RuntimeEnvironment.getApplication())
        // Builds the argument map from the given pairs and prints the method name with whatever
        // the bridge returns, null included.
        fun call(method: String, vararg arguments: Pair<String, Any?>) =
            println("$method -> ${bridge.invokeBridgeMethod(method, mapOf(*arguments))}")

        // The options travel as a nested map inside startRecording's arguments, and the
        // collector's URI is passed as a string.
        val options = mapOf("baseUri" to collector.baseUri.toString(), "uploadInterval" to 0.5)
        call("startRecording", "environmentId" to "example-env", "options" to options)
        call("identify", "identity" to "ann@example.com")
        call("addEventProperties", "properties" to mapOf("plan" to "pro"))
        // The answer is cast to a Map so that its pageviewKey can be handed to track; an answer of
        // any other type would throw ClassCastException here.
        val pageview = bridge.invokeBridgeMethod("trackPageview", mapOf("title" to "Home", "url" to "app://home")) as Map<*, *>
        println("trackPageview -> $pageview")
        call("track", "event" to "bought", "properties" to mapOf("price" to 3), "pageviewKey" to pageview["pageviewKey"])
        call("trackInteraction", "interactionTarget" to mapOf("id" to "buy"), "interactionType" to "click")
        call("heapLogger_log", "logLevel" to "info", "message" to "logged through the bridge")
        call("sessionId")
        call("userId")
        call("identity")

        // Waits for the upload pass that brings the interaction and the identity to the collector.
        val end = System.currentTimeMillis() + 10_000
        // The loop ends when both kinds of data have arrived, or when the 10_000 ms deadline
        // passes. A timeout does not fail the test: it goes on and prints whatever arrived.
        while ((collector.received.none { it.event.hasInteraction() } || collector.receivedUserUpdates.isEmpty()) &&
            System.currentTimeMillis() < end
        ) {
            Thread.sleep(100)
        }
        // Recording is stopped before the collector, so the library is no longer sending when the
        // server goes away.
        call("stopRecording")
        collector.stop()
        println("The collector received ${collector.received.size} messages:")
        collector.received.forEach { message ->
            val what = when {
                message.hasPageview() -> "pageview '${message.pageviewInfo.title}'"
                message.event.hasCustom() -> "event '${message.event.custom.name}'"
                message.event.hasInteraction() -> "interaction '${message.event.interaction.kind}'"
                else -> message.event.kindCase.toString()
            }
            println("  $what, user ${message.userId}, identity '${message.identity}'")
        }
        println("and ${collector.receivedUserUpdates.size} user updates:")
        collector.receivedUserUpdates.forEach { println("  user ${it.userId}, identity '${it.identity}'") }
    }
}
