/*
 * Serializes epoch-millisecond Long values as plain longs but reads JSON leniently, falling back
 * to 0 instead of failing.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Момент времени в миллисекундах epoch. В JSON значение разбирается
 * через [LenientValues.epochMillis]; не-примитив или неразобранное значение даёт 0.
 */
object EpochMillisSerializer : KSerializer<Long> {
    /**
     * Declared as a LONG primitive, which matches what serialize writes.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("flex.EpochMillis", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)

    override fun deserialize(decoder: Decoder): Long {
        // Non-JSON formats get strict long decoding, with no fallback to 0.
        if (decoder !is JsonDecoder) return decoder.decodeLong()
        // An object or array yields 0 rather than a decoding error.
        val prim = decoder.decodeJsonElement() as? JsonPrimitive ?: return 0L
        return LenientValues.epochMillis(prim) ?: 0L
    }
}
