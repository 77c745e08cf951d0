package services

import com.google.protobuf.Int64Value
import com.google.protobuf.MessageLite
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import logging.Log2

/**
 * Sends an environment's pending data to the upload base URI: its messages to the base URI itself,
 * its user updates to "user" under it and its environment update, as an Int64Value, to "environment"
 * under it, each POSTed as length-delimited protobuf.
 */
class DataUploaderService(val infoBuilder: InfoBuilder, val baseUri: URI) {
    /**
     * Sends the messages, user updates and environment update of the pending set.
     *
     * @return The part of the set that the server accepted with a 2xx answer.
     */
    fun upload(pending: DataStoreUploaderOperations.Pending): DataStoreUploaderOperations.Pending {
        // Each kind is posted on its own, so one failing does not stop the others. An empty list
        // is not posted and counts as unsent.
        val messagesSent = pending.messages.isNotEmpty() && post(baseUri, pending.messages)
        val userUpdatesSent = pending.userUpdates.isNotEmpty() && post(baseUri.resolve("user"), pending.userUpdates)
        // Int64Value wraps the bare Long so that it goes out as a delimited protobuf message.
        val environmentUpdateSent = pending.environmentUpdate?.let {
            post(baseUri.resolve("environment"), listOf(Int64Value.of(it)))
        } ?: false
        // Only the accepted parts come back, so markSent drops just those and the rest stay
        // pending.
        return DataStoreUploaderOperations.Pending(
            pending.environmentId,
            if (messagesSent) pending.messages else emptyList(),
            if (userUpdatesSent) pending.userUpdates else emptyList(),
            if (environmentUpdateSent) pending.environmentUpdate else null
        )
    }

    private fun post(uri: URI, items: List<MessageLite>): Boolean {
        // Each item is written with its varint length prefix. The body is built before connecting
        // so its size is known.
        val body = ByteArrayOutputStream().also { out -> items.forEach { it.writeDelimitedTo(out) } }.toByteArray()
        return try {
            val connection = uri.toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-protobuf")
                // Sends exactly body.size bytes without buffering the body again.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                // Reading the status sends the request and waits for the answer.
                val status = connection.responseCode
                if (status !in 200..299) Log2.debug("Upload to $uri was refused with status $status.")
                status in 200..299
            } finally {
                // Runs even when writing or reading throws.
                connection.disconnect()
            }
        } catch (error: IOException) {
            // Only IOException becomes false. Other exceptions reach the caller.
            Log2.debug("Upload to $uri failed.", throwable = error)
            false
        }
    }

    interface Provider {
        fun create(infoBuilder: InfoBuilder, baseUri: URI): DataUploaderService
    }

    class DefaultProvider : Provider {
        override fun create(infoBuilder: InfoBuilder, baseUri: URI) = DataUploaderService(infoBuilder, baseUri)
    }
}
