/*
 * Resolves pageview info from the update results' current state, the tracker's source registry and
 * the optional pageview and date.
 */
package app.events

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import pageview.Pageview
import pageview.SourceInfo
import recording.UpdateResults
import heap.pageview.PageviewResolver
import java.util.Date

suspend fun buildPageviewSuspend(
    results: UpdateResults,
    tracker: EventTracker,
    pageview: Pageview?,
    sourceInfo: SourceInfo?,
    date: Date?
): PageviewInfo = PageviewResolver.resolvePageview(
    results.current,
    tracker.sourceRegistry,
    pageview,
    sourceInfo?.name,
    date
)
