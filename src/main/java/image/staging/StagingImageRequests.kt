package image.staging

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.GraphRequest
import common.UriUtils
import core.HttpMethod
import core.ValidationException
import java.io.File
import java.io.FileNotFoundException

/**
 * Helper class for creating staging resources requests.
 */
object StagingImageRequests {
  /**
   * Creates a staging resource request for an image located at the given URI.
   *
   * @param accessToken  the access token to use for the request
   * @param imageUri     the URI of the image to stage
   * @param callback     the callback to handle the response
   * @return             a GraphRequest that can be executed to stage the image
   */
  @JvmStatic
  @Throws(FileNotFoundException::class)
  fun createUploadRequest(
      accessToken: AccessToken?,
      imageUri: Uri,
      callback: GraphRequest.Callback?,
  ): GraphRequest {
    val path = imageUri.path
    // A file Uri whose path is null falls through to the content check and, failing that, is
    // rejected below.
    if (UriUtils.isFileUri(imageUri) && path != null) {
      return createFileRequest(accessToken, File(path), callback)
    } else if (UriUtils.isContentUri(imageUri)) {
      // The MIME type is always sent as image/png, whatever the content's real type.
      val inputImageDescriptor = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
      val bundle = Bundle(1)
      // The image goes under the "file" key, the same key createFileRequest uses.
      bundle.putParcelable("file", inputImageDescriptor)

      return GraphRequest(
          accessToken,
          "me/staging_resources",
          bundle,
          HttpMethod.POST,
          callback,
      )
    } else {
      throw ValidationException("The image Uri must be either a file:// or content:// Uri")
    }
  }

  /**
   * Creates a staging resource request for an image file, opened read-only.
   */
  @JvmStatic
  @Throws(FileNotFoundException::class)
  fun createFileRequest(
      accessToken: AccessToken?,
      file: File?,
      callback: GraphRequest.Callback?,
  ): GraphRequest {
    // Throws FileNotFoundException when the file cannot be opened for reading.
    val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    val inputImageDescriptor = GraphRequest.ParcelableResourceWithMimeType(pfd, "image/png")
    val bundle = Bundle(1)
    bundle.putParcelable("file", inputImageDescriptor)

    return GraphRequest(
        accessToken,
        "me/staging_resources",
        bundle,
        HttpMethod.POST,
        callback,
    )
  }
}
