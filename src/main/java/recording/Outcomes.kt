package recording

import io.heap.core.common.proto.CommonProtos.ApplicationInfo

/**
 * This class keeps track of what side effects could occur when a message is processed.
 *
 * Changes defaults to `false` unless initialized to true during creation or side-effect occurred.
 */
data class Outcomes(
        var recordingStarted: Boolean = false,
        var recordingStopped: Boolean = false,
        var userCreated: Boolean = false,
        var sessionCreated: Boolean = false,
        var identitySet: Boolean = false,
        var sourcePageviewTracked: Boolean = false,
        var versionChanged: Boolean = false,
        var lastObservedVersion: ApplicationInfo? = null,
        var sessionResumed: Boolean = false,
        var sessionComesFromContentsquare: Boolean = false,
        var receivedMetadata: Boolean = false,
        var alreadyRecording: Boolean = false) {

    /**
     * True when a new session started, the app version changed or a source pageview was tracked;
     * recording and identity flags alone do not count.
     */
    fun hasSessionChange(): Boolean =
            sessionCreated || versionChanged || sourcePageviewTracked
}
