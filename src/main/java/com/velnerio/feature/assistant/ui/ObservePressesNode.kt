package com.velnerio.feature.assistant.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

internal class ObservePressesNode(var onPress: () -> Unit) :
    Modifier.Node(),
    PointerInputModifierNode {
    // Wants siblings' pointer events too — the element touched first must not swallow this one.
    override fun sharePointerInputWithSiblings(): Boolean = true

    // Initial pass: fired as the down event reaches us, before the tapped element gets it.
    override fun onPointerEvent(
        pointerEvent: PointerEvent,
        pass: PointerEventPass,
        bounds: IntSize,
    ) {
        // This reacts only to Press on the Initial pass and consumes nothing. Moves, releases and
        // later passes are ignored, and the event still reaches the tapped child.
        if (pass == PointerEventPass.Initial && pointerEvent.type == PointerEventType.Press) onPress()
    }

    /**
     * There is no gesture state to reset when input is cancelled.
     */
    override fun onCancelPointerInput() {}
}
