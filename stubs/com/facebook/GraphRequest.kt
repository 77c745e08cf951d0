// Stand-in for the outside com.facebook.GraphRequest: the Graph API server is not
// rebuilt, so the request only keeps what it is given, for a caller to read back.
package com.facebook

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import core.HttpMethod

/**
 * Only stores its arguments; the SDK's GraphRequest can also send itself.
 */
class GraphRequest(
    val accessToken: AccessToken?,
    val graphPath: String?,
    val parameters: Bundle,
    val httpMethod: HttpMethod?,
    val callback: Callback?,
) {
    /** Handed the response once the request completes; this stand-in never sends one. */
    interface Callback

    /** A resource to upload (a Uri or a ParcelFileDescriptor) and its MIME type. */
    class ParcelableResourceWithMimeType<R : Parcelable>(
        val resource: R?,
        val mimeType: String?,
    ) : Parcelable {
        override fun describeContents(): Int = resource?.describeContents() ?: 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(mimeType)
            out.writeParcelable(resource, flags)
        }
    }
}
