/*
 * Mutable record of the assistant state most recently put on screen. It starts Closed, with empty
 * bar text, not working, no undo label and not undoing.
 */
package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantPhase

/** Values last shown on screen. */
internal class LastShown {
    var phase: AssistantPhase = AssistantPhase.Closed
    var barText = ""
    var barWorking = false
    var barUndoLabel: String? = null
    var barUndoing = false
}
