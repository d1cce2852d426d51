package com.velnerio.core.ui.assistant

/**
 * What kind of record a card represents.
 */
enum class AssistantCardKind {
    /** An inventory item. */
    INVENTORY,

    /** A contract. */
    CONTRACT,

    /** A member. */
    MEMBER,

    /** A lesson. */
    LESSON,

    /** A note. */
    NOTE,

    /** A message. */
    MESSAGE,
}
