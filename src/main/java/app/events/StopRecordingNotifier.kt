package app.events

import io.heap.core.api.plugin.contract.Source

/**
 * Signals to a Source that recording is stopping.
 */
internal class StopRecordingNotifier(
    private val sourceEntry: Map.Entry<String, Any>
) {
    suspend operator fun invoke() {
        // A non-Source value in the entry throws ClassCastException here.
        val contractSource = sourceEntry.value as Source
        contractSource.onStopRecording()
    }
}
