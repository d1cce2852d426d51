package com.velnerio.core.scan

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Pure (Android-free) helpers for file names and MIME types. */
object FileNames {

    /** The MIME type matching a file extension. */
    fun mimeTypeForExtension(extension: String): String = when (extension.lowercase()) {
        "png" -> "image/png"
        "heic", "heif" -> "image/heif"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    /** The file extension matching a MIME type. */
    fun extensionForMime(mime: String): String = when (mime) {
        "image/png" -> "png"
        "image/heif" -> "heic"
        "image/webp" -> "webp"
        else -> "jpg"
    }

    /** A portable file name for an image: the sanitised display name plus a timestamp. */
    fun galleryFileName(
        displayName: String,
        extension: String,
        now: LocalDateTime = LocalDateTime.now(),
    ): String {
        // Forbidden path characters and control characters become spaces, runs of whitespace
        // collapse, and leading or trailing dots are dropped. The name is capped at 60 characters
        // and trimmed again, because the cut can leave a trailing space. An empty result falls
        // back to "FLEX HELPER".
        val safe = displayName
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trim('.')
            .take(60)
            .trim()
            .ifEmpty { "FLEX HELPER" }
        val stamp = now.format(STAMP_FORMAT)
        // A blank extension falls back to "jpg".
        return "${safe}_$stamp.${extension.ifBlank { "jpg" }}"
    }

    /**
     * Second resolution, so stamps sort chronologically as plain text.
     */
    private val STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
}
