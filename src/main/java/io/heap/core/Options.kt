package io.heap.core

import java.net.URI

/**
 * Recording options given to startRecording; every member has a default, so Options() is the
 * default set.
 *
 * @property uploadInterval Seconds between uploads; fractions are allowed.
 * @property baseUri Where uploads are sent; this machine until a host points it elsewhere.
 * @property pruningLookBackWindow Days of stored data kept before pruning.
 * @property initialSessionMetadata Metadata for the first session; see [defaultInitialSessionMetadata].
 * @property environmentUpdateValue Value sent in an environment update when recording starts; -1 sends none.
 * @property refreshDeviceInfo Refresh the device info when these options are applied.
 * @property refreshApplicationInfo Refresh the application info when these options are applied.
 */
data class Options(
    val uploadInterval: Double = 15.0,
    val baseUri: URI = URI("http://localhost/"),
    val pruningLookBackWindow: Int = 6,
    val initialSessionMetadata: Map<String, String> = defaultInitialSessionMetadata(),
    val environmentUpdateValue: Long = -1L,
    val refreshDeviceInfo: Boolean = false,
    val refreshApplicationInfo: Boolean = false,
) {
    /**
     * A function, not a constant, so each Options() evaluates the default anew. It returns
     * emptyMap, so the first session gets no metadata unless the caller passes some.
     */
    companion object {
        /**
         * No initial session metadata.
         */
        fun defaultInitialSessionMetadata(): Map<String, String> = emptyMap()
    }

    /**
     * The options as a map keyed by member name, as the bridge hands them on; the URI as a string.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "uploadInterval" to uploadInterval,
        "baseUri" to baseUri.toString(),
        "pruningLookBackWindow" to pruningLookBackWindow,
        "initialSessionMetadata" to initialSessionMetadata,
        "environmentUpdateValue" to environmentUpdateValue,
        "refreshDeviceInfo" to refreshDeviceInfo,
        "refreshApplicationInfo" to refreshApplicationInfo,
    )
}
