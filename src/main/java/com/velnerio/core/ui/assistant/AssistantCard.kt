package com.velnerio.core.ui.assistant

import java.time.LocalDate

/**
 * A compact record card the assistant shows with its reply: a title plus a
 * few optional facts.
 */
data class AssistantCard(
    val kind: AssistantCardKind,
    val title: String,
    /** One supporting line. Null when [title] suffices. */
    val subtitle: String? = null,
    /** A headline amount, when there is one. */
    val amount: Long? = null,
    /** A date to anchor the card, when there is one. */
    val date: LocalDate? = null,
    /** A local image path to thumbnail, when present. */
    val imagePath: String? = null,
)
