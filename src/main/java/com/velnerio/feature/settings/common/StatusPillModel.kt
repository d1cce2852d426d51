package com.velnerio.feature.settings.common

/** A status pill's display text and semantic role. */
data class StatusPillModel(val text: String, val tone: StatusTone)
