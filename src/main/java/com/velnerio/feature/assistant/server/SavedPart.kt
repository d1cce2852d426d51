package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

/** A serializable part: text, target cards and an optional undo. */
@Serializable
public data class SavedPart(
    val text: String = "",
    val cards: List<WireTarget> = emptyList(),
    val undo: WireUndo? = null,
)
