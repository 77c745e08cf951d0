package app.events

import io.heap.core.api.plugin.contract.RuntimeBridge

/**
 * Signals to a RuntimeBridge that recording is stopping.
 */
internal class BridgeStopRecordingNotifier(private val bridge: RuntimeBridge) {
    suspend operator fun invoke() {
        // Forwards the stop to the bridge with no other work.
        bridge.onStopRecording()
    }
}
