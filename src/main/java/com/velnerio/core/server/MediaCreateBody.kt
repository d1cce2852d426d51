package com.velnerio.core.server

import kotlinx.serialization.Serializable

/** POST /media body: announces a media item before its variants are PUT. */
@Serializable
data class MediaCreateBody(
    val id: String,
    val kind: String,
    val purpose: String,
    val contentType: String,
    val size: Long,
    val sha256: String,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
)

/** `{media: MediaInfo}` answer of POST /media and PUT /media/{id}/content. */
@Serializable
data class MediaEnvelope(val media: MediaInfo)
