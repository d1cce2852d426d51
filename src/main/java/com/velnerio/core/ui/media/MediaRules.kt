/*
 * Holds the size, length and scaling rules for picked media as pure functions. Callers reject
 * files by byte count and video length, then pick a decode sample size and final dimensions.
 * readBounds wraps a bounds-only decode and closes the stream.
 */
package com.velnerio.core.ui.media

import java.io.Closeable
import kotlin.math.roundToInt

object MediaRules {
    const val IMAGE_MAX_BYTES = 8L * 1024 * 1024
    const val VIDEO_MAX_BYTES = 50L * 1024 * 1024
    const val VIDEO_MAX_DURATION_MS = 60_000L

    const val IMAGE_LONG_EDGE = 2048
    const val IMAGE_JPEG_QUALITY = 85
    const val THUMB_LONG_EDGE = 480
    const val THUMB_JPEG_QUALITY = 80
    const val THUMB_MAX_BYTES = 300L * 1024
    const val VIDEO_HEIGHT = 720
    const val VIDEO_BITRATE = 4_000_000

    const val TOO_LARGE_MESSAGE = "파일이 너무 커요. 더 짧은 영상을 골라 주세요"
    const val TOO_LONG_MESSAGE = "60초까지만 올릴 수 있어요"
    const val FAILED_MESSAGE = "사진을 준비하지 못했어요. 다시 골라 주세요"

    /**
     * Zero-byte files fail as well as oversized ones, and exactly 8 MiB still passes.
     */
    fun imageSizeOk(bytes: Long): Boolean = bytes in 1..IMAGE_MAX_BYTES
    fun videoSizeOk(bytes: Long): Boolean = bytes in 1..VIDEO_MAX_BYTES

    fun scaledSize(width: Int, height: Int, maxLongEdge: Int): Pair<Int, Int> {
        val longEdge = maxOf(width, height)
        // Input that already fits, or has a non-positive long edge, comes back unchanged, which
        // also avoids dividing by zero.
        if (longEdge <= maxLongEdge || longEdge <= 0) return width to height
        val scale = maxLongEdge.toDouble() / longEdge
        // Example: 4000x3000 at 2048 gives scale 0.512, so the result is 2048x1536.
        return maxOf(1, (width * scale).roundToInt()) to maxOf(1, (height * scale).roundToInt())
    }

    // 긴 변을 반으로 줄여도 maxLongEdge 이상이면 샘플 크기를 두 배로 늘린다
    fun sampleSize(width: Int, height: Int, maxLongEdge: Int): Int {
        var longEdge = maxOf(width, height)
        var size = 1
        while (true) {
            longEdge /= 2
            // Example at 2048: 4000 halves to 2000 and returns 1, while 8192 halves to 4096 (size
            // 2) and then to 2048, still not under 2048, which gives size 4.
            if (longEdge < maxLongEdge) return size
            size = size shl 1
        }
    }

    fun checkVideoDuration(durationMs: Long?): VideoCheck = when {
        // A missing or non-positive length counts as unreadable before the limit is checked;
        // exactly 60000 ms is Ok.
        durationMs == null || durationMs <= 0L -> VideoCheck.Unreadable
        durationMs > VIDEO_MAX_DURATION_MS -> VideoCheck.TooLong
        else -> VideoCheck.Ok
    }

    // 분:초(초는 두 자리) 형식의 길이 문자열
    fun durationText(durationMs: Long?): String {
        // Example: 65400 ms gives 65 s, shown as "1:05"; null shows "0:00".
        val sec = ((durationMs ?: 0L) / 1000L).coerceAtLeast(0L)
        return "${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"
    }

    // 스트림으로 크기만 디코드하고 닫은 뒤, 읽힌 크기가 둘 다 양수일 때만 돌려준다
    fun <S : Closeable> readBounds(
        stream: S?,
        decodeBounds: (S) -> Any?,
        outSize: () -> Pair<Int, Int>,
    ): Pair<Int, Int>? {
        if (stream == null) return null
        // use closes the stream even when decodeBounds throws, and outSize runs only after it
        // closes.
        stream.use { decodeBounds(it) }
        val (w, h) = outSize()
        return if (w <= 0 || h <= 0) null else w to h
    }

    sealed interface VideoCheck {
        data object Ok : VideoCheck
        data object TooLong : VideoCheck
        data object Unreadable : VideoCheck
    }
}
