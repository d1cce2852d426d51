/*
 * Supplies a Compose press indication: for each interaction source, create builds a PressDimNode
 * and hands it this factory, so the node reads color, alpha, shape and the draw-behind flag from
 * one object. Compose compares indication factories with equals to decide whether existing nodes
 * can be kept, so equals and hashCode are value-based over exactly those four settings.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.DelegatableNode
import com.velnerio.core.ui.theme.FlexMotion

class FlexPressIndication(
    val color: Color = Color.Unspecified,
    val alpha: Float = FlexMotion.PressOverlayAlpha,
    val shape: Shape = RectangleShape,
    val drawBehindContent: Boolean = false,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressDimNode(interactionSource, this)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FlexPressIndication) return false
        return color == other.color && alpha == other.alpha && shape == other.shape &&
            drawBehindContent == other.drawBehindContent
    }

    /**
     * Hashes the same four fields that equals compares, so two equal factories always produce the
     * same hash.
     */
    override fun hashCode(): Int {
        var result = color.hashCode()
        result = 31 * result + alpha.hashCode()
        result = 31 * result + shape.hashCode()
        result = 31 * result + drawBehindContent.hashCode()
        return result
    }

    companion object {
        /**
         * Shared instance with every default, so callers with no custom settings reuse one equal
         * factory.
         */
        val default: FlexPressIndication = FlexPressIndication()
    }
}
