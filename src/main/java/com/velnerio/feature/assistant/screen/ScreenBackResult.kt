package com.velnerio.feature.assistant.screen

/** Ergebnis von [ScreenDriver.back]. */
enum class ScreenBackResult { DONE, NOTHING, FAILED }
