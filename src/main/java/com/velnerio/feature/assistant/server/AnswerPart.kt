package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One part of an answer. Every field optional. */
@Serializable
data class AnswerPart(
  val text: String = "",
  val show: JsonElement? = null,
  val cards: List<WireTarget> = emptyList(),
  val undo: WireUndo? = null,
  val confirm: WireConfirm? = null,
  val workedOnScreen: Boolean = false,
)
