/*
 * Adds a valueless semantics flag to composables; only its presence on a node matters to code that
 * reads this key.
 */
package com.velnerio.core.ui.assistant

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics

val ownerOnlyKey: SemanticsPropertyKey<Unit> =
    SemanticsPropertyKey("FlexOwnerOnly") { _, _ -> }

fun SemanticsPropertyReceiver.ownerOnly() {
    this[ownerOnlyKey] = Unit
}

/**
 * Disabled returns the receiver unchanged, so no semantics node is added.
 */
fun Modifier.ownerOnly(enabled: Boolean = true): Modifier = if (enabled) {
    semantics(mergeDescendants = false) {
        ownerOnly()
    }
} else {
    this
}
