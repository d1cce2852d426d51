package com.velnerio.core.server

/** Лимиты на загрузку медиа. */
object MediaLimits {
    /**
     * Binary units: 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    const val IMAGE_MAX_BYTES = 8L * 1024 * 1024        // 8 МБ — фото
    const val VIDEO_MAX_BYTES = 50L * 1024 * 1024       // 50 МБ — видео
    const val THUMB_MAX_BYTES = 300L * 1024             // 300 КБ — эскиз
    /**
     * Milliseconds, same unit as MediaInfo.durationMs.
     */
    const val VIDEO_MAX_DURATION_MS = 60_000L           // 60 с — максимальная длительность видео
}
