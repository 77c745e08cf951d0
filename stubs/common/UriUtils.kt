// Stand-in for the outside common.UriUtils: tells a Uri's kind by its scheme.
package common

import android.net.Uri

object UriUtils {
    @JvmStatic
    fun isFileUri(uri: Uri?): Boolean = "file".equals(uri?.scheme, ignoreCase = true)

    @JvmStatic
    fun isContentUri(uri: Uri?): Boolean = "content".equals(uri?.scheme, ignoreCase = true)
}
