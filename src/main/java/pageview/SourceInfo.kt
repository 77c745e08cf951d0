package pageview

import io.heap.core.common.proto.CommonProtos.LibraryInfo

/**
 * The source library a call comes from.
 */
data class SourceInfo(
    val name: String,
    val libraryInfo: LibraryInfo,
)
