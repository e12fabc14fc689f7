/*
 * Reads and writes a Timestamp as the server's UTC date text, "yyyy-MM-dd'T'HH:mm:ss". Text after
 * the seconds, such as "Z" or ".000Z", is ignored on reading.
 */
package serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import time.Timestamp

object InstantSerializer : KSerializer<Timestamp> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("serializer.InstantSerializer", PrimitiveKind.STRING)

    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun serialize(encoder: Encoder, value: Timestamp) {
        encoder.encodeString(format().format(value.value))
    }

    override fun deserialize(decoder: Decoder): Timestamp =
        Timestamp(format().parse(decoder.decodeString())!!.time)
}
