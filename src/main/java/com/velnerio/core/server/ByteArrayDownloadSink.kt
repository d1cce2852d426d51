/*
 * Collects a download's chunks in one growable byte array; reset discards everything received so
 * far, and bytes returns only the filled part.
 */
package com.velnerio.core.server

/**
 * 메모리 버퍼에 다운로드를 누적하는 싱크. 늘릴 때 2배씩 키워 누적 카피 비용을 억제한다.
 */
internal class ByteArrayDownloadSink : DownloadSink {

    private var buffer = ByteArray(INITIAL)
    private var size = 0

    /**
     * Returns a fresh copy trimmed to size, so later writes never change an array already handed
     * out.
     */
    val bytes: ByteArray get() = buffer.copyOf(size)

    override suspend fun reset() {
        buffer = ByteArray(INITIAL)
        size = 0
    }

    override suspend fun write(chunk: ByteArray, count: Int) {
        if (count <= 0) return
        val needed = size + count
        if (needed > buffer.size) {
            var cap = buffer.size
            // Doubles from the current capacity, so 8000 filled bytes plus a 500-byte chunk need
            // 8500 and grow 8192 to 16384.
            while (cap < needed) cap = cap shl 1
            buffer = buffer.copyOf(cap)
        }
        chunk.copyInto(buffer, destinationOffset = size, startIndex = 0, endIndex = count)
        size = needed
    }

    private companion object {
        const val INITIAL = 8 * 1024
    }
}
