package image.staging

import android.net.Uri
import android.os.ParcelFileDescriptor
import com.facebook.GraphRequest
import core.HttpMethod
import core.ValidationException
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StagingImageRequestsTest {
    private fun stagedResource(request: GraphRequest): Any? {
        assertEquals("me/staging_resources", request.graphPath)
        assertEquals(HttpMethod.POST, request.httpMethod)
        @Suppress("DEPRECATION")
        val image = request.parameters.getParcelable<GraphRequest.ParcelableResourceWithMimeType<*>>("file")!!
        assertEquals("image/png", image.mimeType)
        return image.resource
    }

    /**
     * Three known bytes let a test check that the descriptor really reads this file; the file is
     * deleted when the JVM exits.
     */
    private fun imageFile(): File = File.createTempFile("image", ".png").apply {
        deleteOnExit()
        writeBytes(byteArrayOf(1, 2, 3))
    }

    private fun assertReadsFile(resource: Any?) {
        val descriptor = resource as ParcelFileDescriptor
        // AutoCloseInputStream closes the descriptor when use closes the stream.
        ParcelFileDescriptor.AutoCloseInputStream(descriptor).use {
            assertArrayEquals(byteArrayOf(1, 2, 3), it.readBytes())
        }
    }

    @Test
    fun fileUriOfAnExistingFileIsStagedFromItsDescriptor() {
        val request = StagingImageRequests.createUploadRequest(null, Uri.fromFile(imageFile()), null)
        assertReadsFile(stagedResource(request))
    }

    @Test
    fun contentUriIsStagedAsItIs() {
        val uri = Uri.parse("content://media/external/images/1")
        assertEquals(uri, stagedResource(StagingImageRequests.createUploadRequest(null, uri, null)))
    }

    @Test
    fun fileUriOfAMissingFileThrowsFileNotFound() {
        // A path in the temp directory that does not exist. The exception comes from building the
        // request itself, not from a later send.
        val uri = Uri.fromFile(File(imageFile().parentFile, "missing-image.png"))
        assertThrows(FileNotFoundException::class.java) {
            StagingImageRequests.createUploadRequest(null, uri, null)
        }
    }

    @Test
    fun otherSchemesAndPathlessFileUrisAreRejected() {
        // An http URI and a file URI without a path are rejected with the same message.
        for (uri in listOf("http://example.com/image.png", "file:image.png")) {
            val error = assertThrows(ValidationException::class.java) {
                StagingImageRequests.createUploadRequest(null, Uri.parse(uri), null)
            }
            assertEquals("The image Uri must be either a file:// or content:// Uri", error.message)
        }
    }

    @Test
    fun fileIsStagedDirectly() {
        // A File is staged from its descriptor directly, with the same content as the file URI
        // case.
        assertReadsFile(stagedResource(StagingImageRequests.createFileRequest(null, imageFile(), null)))
    }
}
