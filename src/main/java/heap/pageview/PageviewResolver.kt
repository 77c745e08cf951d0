package heap.pageview

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import pageview.Pageview
import recording.State
import registry.SourceRegistry
import java.util.Date

/**
 * This object includes the logic for selecting the appropriate pageview for a track event.
 *
 * A pageview is only taken from a source or bridge if it belongs to the active session. When no
 * such pageview is found, the last pageview of the current state is used.
 */
object PageviewResolver {
  /**
   * Returns the currently active pageview from a source, or null if none belongs to the active session.
   */
  private suspend fun fetchActivePageview(
      source: Source,
      state: State,
      currentDate: Date?,
  ): PageviewInfo? {
    // The id is read before the suspending call, and the result is compared with the session as it
    // stands after the call.
    val requestedSessionId = state.environment.activeSession.id
    return source
        .activePageview(requestedSessionId, currentDate)
        // Protect against the session changing in the midst of running this method.
        .takeIf { it?.sessionInfo == state.environment.activeSession }
        ?.pageviewInfo
  }

  /**
   * Asks the bridge to reissue a pageview for the current session, or null if none belongs to it.
   */
  private suspend fun reissuePageviewViaBridge(
      bridge: RuntimeBridge,
      pageview: Pageview,
      state: State,
      currentDate: Date?,
  ): PageviewInfo? {
    val requestedSessionId = state.environment.activeSession.id
    return bridge
        .reissuePageview(pageview, requestedSessionId, currentDate)
        // Protect against the session changing in the midst of running this method.
        .takeIf { it?.sessionInfo == state.environment.activeSession }
        ?.pageviewInfo
  }

  /**
   * Asks the source to reissue a pageview for the current session, or null if none belongs to it.
   */
  private suspend fun reissuePageviewViaSource(
      source: Source,
      pageview: Pageview,
      state: State,
      currentDate: Date?,
  ): PageviewInfo? {
    val requestedSessionId = state.environment.activeSession.id
    return source
        .reissuePageview(pageview, requestedSessionId, currentDate)
        // Protect against the session changing in the midst of running this method.
        .takeIf { it?.sessionInfo == state.environment.activeSession }
        ?.pageviewInfo
  }

  /**
   * Tries in order: the given pageview if it is in the active session, a reissue through its
   * bridge or source, the named source's active pageview, then the default source's. Falls back to
   * the state's last pageview and never returns null.
   */
  suspend fun resolvePageview(
      state: State,
      registry: SourceRegistry,
      pageview: Pageview?,
      sourceName: String?,
      currentDate: Date?,
  ): PageviewInfo {
    // The default pageview is always treated as inactive, so the active unattributed pageview is used.
    if (pageview == Pageview.defaultInstance) {
      return state.environment.activeUnattributedPageview
    }

    // If the user provided a pageview, check if it can be used directly.
    if (pageview != null) {
      if (pageview.sessionInfo == state.environment.activeSession) {
        return pageview.pageviewInfo
      }

      // If we have some kind of bridge, try asking it to reissue.
      if (pageview.bridge != null) {
        // A bridge without a source library gets no reissue attempt. The bridge also rules out the
        // named-source step below, so only the default source or the last pageview remain.
        if (pageview.sourceLibrary != null) {
          val reissuedPageviewInfo = reissuePageviewViaBridge(
              pageview.bridge,
              pageview,
              state,
              currentDate,
          )
          if (reissuedPageviewInfo != null) {
            return reissuedPageviewInfo
          }
        }
      } else if (pageview.sourceLibrary != null) {
        // If no bridge is provided, but a source is, try to reissue using that source.
        val source = registry.sources[pageview.sourceLibrary.name]
        if (source != null) {
          val reissuedPageviewInfo = reissuePageviewViaSource(source, pageview, state, currentDate)
          if (reissuedPageviewInfo != null) {
            return reissuedPageviewInfo
          }
        }
      }
    }

    // Try asking the named source for its active pageview, if available.
    // A pageview that has a bridge skips this step.
    if (sourceName != null && pageview?.bridge == null) {
      val source = registry.sources[sourceName]
      if (source != null) {
        val activePageviewInfo = fetchActivePageview(source, state, currentDate)
        if (activePageviewInfo != null) return activePageviewInfo
      }
    }

    // If all else fails, ask the default source for its active pageview, if available.
    val defaultSource = registry.defaultSource ?: return state.lastPageviewInfo
    val activePageviewInfo = fetchActivePageview(defaultSource, state, currentDate)
        ?: return state.lastPageviewInfo
    return activePageviewInfo
  }
}
