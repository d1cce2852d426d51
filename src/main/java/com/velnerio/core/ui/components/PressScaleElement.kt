/*
 * Builds a PressScaleNode from the source and scale, and update passes new values to the existing
 * node. Data-class equality over both fields decides whether update runs.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.ModifierNodeElement

internal data class PressScaleElement(
    val interactionSource: InteractionSource,
    val pressedScale: Float,
) : ModifierNodeElement<PressScaleNode>() {
    override fun create(): PressScaleNode = PressScaleNode(interactionSource, pressedScale)
    override fun update(node: PressScaleNode) = node.update(interactionSource, pressedScale)
}
