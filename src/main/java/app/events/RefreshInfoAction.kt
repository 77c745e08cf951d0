/*
 * Re-reads device and application info on the tracker's info builder, each only when its option
 * flag is set; with both flags false, invoking does nothing.
 */
package app.events

import io.heap.core.Options

class RefreshInfoAction(
    private val options: Options,
    private val tracker: EventTracker
) : () -> Unit {
    override fun invoke() {
        if (options.refreshDeviceInfo) {
            tracker.infoBuilder.refreshDeviceInfo()
        }
        if (options.refreshApplicationInfo) {
            tracker.infoBuilder.refreshApplicationInfo()
        }
    }
}
