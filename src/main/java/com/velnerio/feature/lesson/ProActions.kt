package com.velnerio.feature.lesson

// Флаги доступных действий над занятием.
data class ProActions(
    val canAccept: Boolean = false,
    val canDecline: Boolean = false,
    val canCancel: Boolean = false,
    val cancelNeedsReason: Boolean = false,
    val canMark: Boolean = false,
    val markFirst: Boolean = false,
    val canSwitchMark: Boolean = false,
)
