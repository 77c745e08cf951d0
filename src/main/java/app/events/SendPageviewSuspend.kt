/*
 * Resolves pageview info from the given state and the tracker's source registry, then stores it on
 * the interaction builder.
 */
package app.events

import pageview.Pageview
import pageview.SourceInfo
import interaction.InteractionBuilder
import recording.State
import heap.pageview.PageviewResolver
import java.util.Date

suspend fun sendPageviewSuspend(
    queue: InteractionBuilder,
    state: State,
    tracker: EventTracker,
    pageview: Pageview?,
    sourceInfo: SourceInfo?,
    date: Date?
) {
    val proto = PageviewResolver.resolvePageview(
        state,
        tracker.sourceRegistry,
        pageview,
        sourceInfo?.name,
        date
    )
    queue.setPageviewInfo(proto)
}
