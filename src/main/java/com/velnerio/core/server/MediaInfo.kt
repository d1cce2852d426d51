package com.velnerio.core.server

import com.velnerio.core.server.model.EpochMillisSerializer
import com.velnerio.core.server.model.LenientLongSerializer
import kotlinx.serialization.Serializable

/**
 * Метаданные медиа-файла (фото или видео).
 */
@Serializable
data class MediaInfo(
    val id: String,                    // идентификатор файла
    val kind: String = MediaKind.IMAGE, // "image" / "video"
    val purpose: String = "",          // см. MediaPurpose
    val contentType: String = "",      // MIME, например "image/jpeg" / "video/mp4"
    @Serializable(with = LenientLongSerializer::class) val size: Long? = null, // размер файла в байтах
    val width: Int? = null,            // ширина
    val height: Int? = null,
    @Serializable(with = LenientLongSerializer::class) val durationMs: Long? = null, // длительность видео, мс
    val hasOriginal: Boolean = false,  // есть ли оригинал
    val hasClean: Boolean = false,     // есть ли чистая копия
    val hasThumb: Boolean = false,     // доступен ли эскиз
    @Serializable(with = EpochMillisSerializer::class) val createdAt: Long = 0L,
)
