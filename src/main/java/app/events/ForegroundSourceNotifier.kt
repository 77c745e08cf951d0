/*
 * Tells one source the application was foregrounded, with nullable date.
 */
package app.events

import io.heap.core.api.plugin.contract.Source
import java.util.Date

suspend fun foregroundSourceNotifier(source: Source, date: Date?) {
    source.onApplicationForegrounded(date)
}
