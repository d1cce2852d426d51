package com.velnerio.feature.assistant.screen

/** A vertical scroll position: [value] of [max] pixels. */
data class ScreenScroll(val value: Float, val max: Float) {
    val canScrollUp: Boolean get() = value > 0f
    val canScrollDown: Boolean get() = value < max
}
