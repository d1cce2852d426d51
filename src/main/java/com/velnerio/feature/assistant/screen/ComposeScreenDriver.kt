/*
 * Marks the assistant overlay in the semantics tree with a Unit marker key, and walks Context
 * wrappers up to their Activity.
 */
package com.velnerio.feature.assistant.screen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Markiert das Assistant-Overlay im Semantics-Baum.
 */
val AssistantOverlayKey = SemanticsPropertyKey<Unit>("FlexAssistantOverlay") { a, _ -> a }

/**
 * When values merge, the key keeps the first value, which is Unit either way.
 */
fun SemanticsPropertyReceiver.assistantOverlay() {
    this[AssistantOverlayKey] = Unit
}

/** Sucht die Activity hinter einem (ggf. verpackten) Context. */
internal fun Context?.findActivity(): Activity? {
    var current = this
    while (current != null) {
        if (current is Activity) {
            return current
        }
        // A context that is neither an Activity nor a ContextWrapper ends the walk with null.
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
