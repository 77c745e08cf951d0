/*
 * Groups an optional buffer with an id and timestamp.
 */
package media.codec

import java.nio.ByteBuffer

data class EncoderData(
    val buffer: ByteBuffer?,
    val id: Int,
    val timeUs: Long,
) {
    companion object {
        /**
         * Shared placeholder with no buffer.
         */
        val empty = EncoderData(null, 0, 0)
    }
}
