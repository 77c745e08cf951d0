package pageview

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo

/**
 * A tracked pageview with the session it belongs to and what it came from: a source library,
 * a runtime bridge, or neither.
 */
data class Pageview(
    val sessionInfo: SessionInfo,
    val pageviewInfo: PageviewInfo,
    val sourceLibrary: LibraryInfo?,
    val bridge: RuntimeBridge?,
    val properties: PageviewProperties,
    val contentProperties: Any?,
) {
    /**
     * The id of the session the pageview belongs to.
     */
    val sessionId: String
        get() = sessionInfo.id

    /**
     * Built from the protos' default instances with no library, bridge or content. Pageview is a
     * data class, so test for it with equality.
     */
    companion object {
        /**
         * Stands for "no particular pageview": the active unattributed pageview is used instead.
         */
        val defaultInstance = Pageview(
            SessionInfo.getDefaultInstance(),
            PageviewInfo.getDefaultInstance(),
            null,
            null,
            PageviewProperties(),
            null,
        )
    }
}
