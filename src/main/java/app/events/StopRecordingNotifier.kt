package app.events

import io.heap.core.api.plugin.contract.Source

/**
 * Signals to a Source that recording is stopping.
 */
internal class StopRecordingNotifier(
    private val sourceEntry: Map.Entry<String, Source>
) {
    suspend operator fun invoke() {
        sourceEntry.value.onStopRecording()
    }
}
