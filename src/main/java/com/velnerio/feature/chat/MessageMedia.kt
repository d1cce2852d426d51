package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/** A media attachment on a message. [width]/[height] are null when unknown. */
@Serializable
data class MessageMedia(
    val id: String,
    val kind: String = "image",
    val durationMs: Long? = null,
    /** True when a thumbnail exists for this media. */
    val hasThumb: Boolean = false,
    val width: Int? = null,
    val height: Int? = null,
)
