/*
 * Streams the whole array to the consumer in order, at most CHUNK bytes per call; empty data calls
 * it never.
 */
package com.velnerio.core.server

/**
 * ByteArray 를 [CHUNK] 크기 조각으로 나눠 흘리는 업로드 소스. 조각 버퍼 하나를 재사용한다.
 */
internal class ByteArrayUploadSource(
    private val data: ByteArray,
    override val contentType: String,
) : UploadSource {
    override val length: Long get() = data.size.toLong()

    override suspend fun read(consumer: suspend (buf: ByteArray, len: Int) -> Unit) {
        val buf = ByteArray(CHUNK)
        var offset = 0
        while (offset < data.size) {
            // For 100 KiB of data this yields 65536 bytes, then 36864.
            val len = minOf(CHUNK, data.size - offset)
            data.copyInto(buf, destinationOffset = 0, startIndex = offset, endIndex = offset + len)
            // Each call gets the same buffer with only the first len bytes valid, so the consumer
            // must finish with it before returning.
            consumer(buf, len)
            offset += len
        }
    }

    private companion object {
        const val CHUNK = 64 * 1024
    }
}
