package com.velnerio.core.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.Constraints
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.LocalReducedMotion
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The node that drives the press-scale animation.
 */
internal class PressScaleNode(
    private var interactionSource: InteractionSource,
    var pressedScale: Float,
) : Modifier.Node(), LayoutModifierNode, CompositionLocalConsumerModifierNode {

    /** The visible scale, 1f at rest. Read in the draw phase (see [layerBlock]). */
    val scale = Animatable(1f)

    // A new press cancels the previous animation and a new source cancels the previous
    // collector; both run in `coroutineScope`, which is cancelled on detach.
    private var collectJob: Job? = null
    private var animationJob: Job? = null

    private val layerBlock: GraphicsLayerScope.() -> Unit = {
        // Scales around the default (centre) transform origin.
        val value = scale.value
        scaleX = value
        scaleY = value
    }

    /**
     * Collecting begins only once attached, because coroutineScope is usable only then.
     */
    override fun onAttach() {
        startCollecting()
    }

    /**
     * Updates the pressed scale and, if [source] differs from the current one, restarts
     * collecting interactions from it.
     */
    fun update(source: InteractionSource, scaleWhilePressed: Float) {
        // A running animation keeps its old target; the new scale applies from the next press or
        // release.
        pressedScale = scaleWhilePressed
        // With the same source, the running collector is kept, so presses already tracked are not
        // lost.
        if (source == interactionSource) return
        interactionSource = source
        // While detached, onAttach starts collecting from the stored source instead.
        if (isAttached) {
            collectJob?.cancel()
            startCollecting()
        }
    }

    private fun startCollecting() {
        collectJob = coroutineScope.launch {
            // Start from rest in case the scale was left elsewhere.
            if (scale.value != 1f) scale.snapTo(1f)

            // Every press still held. Overlapping presses keep the node pressed until the last one
            // is released or cancelled.
            val pressInteractions = mutableListOf<PressInteraction.Press>()
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> {
                        pressInteractions.add(interaction)
                        animate(pressed = true, released = false)
                    }
                    is PressInteraction.Release -> {
                        pressInteractions.remove(interaction.press)
                        if (pressInteractions.isEmpty()) animate(pressed = false, released = true)
                    }
                    is PressInteraction.Cancel -> {
                        pressInteractions.remove(interaction.press)
                        if (pressInteractions.isEmpty()) animate(pressed = false, released = false)
                    }
                }
            }
        }
    }

    internal fun animate(pressed: Boolean, released: Boolean) {
        // With reduced motion enabled no press animation is started.
        if (currentValueOf(LocalReducedMotion) == true) return
        // Each press or release replaces the previous animation, so the newest state wins.
        animationJob?.cancel()
        animationJob = coroutineScope.launch {
            if (pressed) {
                scale.animateTo(pressedScale, FlexMotion.pressDownSpring())
            } else {
                // A release before the scale has gone halfway down first finishes the press
                // with a short tween, so a fast tap is still visible; then spring back to rest.
                val midPressedScale =
                    (pressedScale + ((1f - pressedScale) / 2f))
                // With pressedScale 0.9 the midpoint is 0.95. Only a release, not a cancel, while
                // the scale is above it plays the tween.
                if (released && scale.value > midPressedScale) {
                    scale.animateTo(pressedScale, tween(durationMillis = 70, easing = LinearOutSlowInEasing))
                }
                // Starts from the current value, so an interrupted press returns from where it
                // stopped.
                scale.animateTo(1f, FlexMotion.pressSpring())
            }
        }
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // Reports the child's own size; the scale changes only drawing, never layout.
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            // `placeWithLayer`, not `place`: the scale is applied on the layer, so animating
            // it does not re-measure or re-place the content.
            placeable.placeWithLayer(0, 0, layerBlock = layerBlock)
        }
    }

    // The scale only reaches the content through the layer block, so no automatic
    // invalidation is needed.
    override val shouldAutoInvalidate: Boolean = false
}
