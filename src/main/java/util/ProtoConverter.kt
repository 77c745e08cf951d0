package util

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.Value
import java.util.Date

/**
 * Turns plain values into the forms the protos carry.
 */
object ProtoConverter {
    /**
     * Sets the builder to the date, to the millisecond, and builds it.
     */
    fun toTimestamp(builder: Timestamp.Builder, date: Date): Timestamp =
        builder.setSeconds(Math.floorDiv(date.time, 1000L))
            .setNanos((Math.floorMod(date.time, 1000L) * 1_000_000L).toInt())
            .build()

    /**
     * Each property as a string value.
     */
    fun toPropertyMap(properties: Map<String, String>): Map<String, Value> =
        properties.mapValues { Value.newBuilder().setStringValue(it.value).build() }

    /**
     * The date moved by the given milliseconds, which may be negative.
     */
    fun addMillis(date: Date, millis: Long): Date = Date(date.time + millis)
}
