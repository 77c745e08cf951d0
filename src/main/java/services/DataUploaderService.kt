package services

import java.net.URI

/**
 * Sends an environment's pending data to the upload base URI. The sending itself comes with the
 * uploads (issue 8); the uploader keeps what it needs for it.
 */
class DataUploaderService(val infoBuilder: InfoBuilder, val baseUri: URI) {
    interface Provider {
        fun create(infoBuilder: InfoBuilder, baseUri: URI): DataUploaderService
    }

    class DefaultProvider : Provider {
        override fun create(infoBuilder: InfoBuilder, baseUri: URI) = DataUploaderService(infoBuilder, baseUri)
    }
}
