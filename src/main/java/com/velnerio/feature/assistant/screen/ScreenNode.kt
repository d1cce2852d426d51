package com.velnerio.feature.assistant.screen

/** One node of a captured screen. */
data class ScreenNode(
    val id: Int,
    val parentId: Int? = null,
    val texts: List<String> = emptyList(),
    val descriptions: List<String> = emptyList(),
    val editableText: String? = null,
    val stateDescription: String? = null,
    val clickLabel: String? = null,
    val role: ScreenRole? = null,
    val clickable: Boolean = false,
    val editable: Boolean = false,
    val password: Boolean = false,
    val sensitive: Boolean = false,
    val heading: Boolean = false,
    val selected: Boolean? = null,
    val toggle: ScreenToggle? = null,
    val disabled: Boolean = false,
    val bounds: ScreenRect = ScreenRect.Zero,
    val visible: ScreenRect? = null,
    val vScroll: ScreenScroll? = null, // vertical scroll state
    val canScrollToIndex: Boolean = false,
    val itemCount: Int? = null,
    val ownerOnly: Boolean = false
)
