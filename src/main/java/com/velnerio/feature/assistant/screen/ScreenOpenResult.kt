/*
 * Enumerates the four outcomes that an attempt to open a screen can report.
 */
package com.velnerio.feature.assistant.screen

enum class ScreenOpenResult { OPENED, ALREADY_OPEN, BLOCKED, FAILED }
