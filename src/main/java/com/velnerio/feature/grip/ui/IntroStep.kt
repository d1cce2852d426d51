package com.velnerio.feature.grip.ui

// Title + detail pair for one intro step. `data class` so it compares structurally.
internal data class IntroStep(val title: String, val detail: String)
