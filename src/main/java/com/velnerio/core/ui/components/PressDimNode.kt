/*
 * Tracks press interactions on the given source and draws a tinted overlay whose strength follows
 * an animated progress value from 0 to 1. onAttach collects the interactions and keeps a list of
 * active presses. Each new press, and the release or cancel of the last active press, calls
 * animate. animate cancels any running animation job before launching a new one. draw reads
 * progress every frame, scales the indication color's alpha by it, and paints the dim behind or in
 * front of the content, reusing a cached outline for shapes other than rectangles.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.LayoutDirection
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.LocalReducedMotion
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws a dim overlay in front of or behind the content while it is pressed.
 */
internal class PressDimNode(
    private val interactionSource: InteractionSource,
    private val indication: FlexPressIndication,
) :
    Modifier.Node(),
    DrawModifierNode,
    CompositionLocalConsumerModifierNode {
    /**
     * A progress of 0 means no dim and 1 means full dim; draw multiplies the color's alpha by it.
     */
    private val progress = Animatable(0f)
    private var animationJob: Job? = null
    /**
     * Time of the latest press, used to keep the reduced-motion dim visible for a minimum time
     * after a quick tap.
     */
    private var pressedAtNanos: Long = 0L
    /**
     * The cached outline is valid only for cachedSize and cachedDirection.
     */
    private var cachedOutline: Outline? = null
    private var cachedSize = Size.Unspecified
    private var cachedDirection: LayoutDirection? = null

    /**
     * A node update does not force a redraw by itself; redraws come from reading progress's state
     * inside draw.
     */
    override val shouldAutoInvalidate: Boolean
        get() = false

    override fun onAttach() {
        coroutineScope.launch {
            // Clears any dim left over from an earlier attachment before listening again.
            if (progress.value != 0f) progress.snapTo(0f)
            // The overlay fades out only once every overlapping press has ended.
            val presses = mutableListOf<PressInteraction.Press>()
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> {
                        presses.add(interaction)
                        animate(pressed = true, tap = false)
                    }
                    is PressInteraction.Release -> {
                        presses.remove(interaction.press)
                        // A release counts as a tap, so the fade-in is completed before the
                        // fade-out.
                        if (presses.isEmpty()) animate(pressed = false, tap = true)
                    }
                    is PressInteraction.Cancel -> {
                        presses.remove(interaction.press)
                        // A cancel fades out straight from the current progress.
                        if (presses.isEmpty()) animate(pressed = false, tap = false)
                    }
                }
            }
        }
    }

    private fun animate(pressed: Boolean, tap: Boolean) {
        // A null local value counts as motion not reduced.
        val reducedMotion = currentValueOf(LocalReducedMotion) == true
        if (pressed) pressedAtNanos = System.nanoTime()
        // A new event replaces the running animation, which stops at its current progress.
        animationJob?.cancel()
        animationJob = coroutineScope.launch {
            when {
                pressed && reducedMotion -> progress.snapTo(1f)
                pressed -> progress.animateTo(1f, tween(FlexMotion.PressFadeInMillis, easing = LinearOutSlowInEasing))
                reducedMotion -> {
                    if (tap) {
                        progress.snapTo(1f)
                        // For example, with a hold of 100 ms and a release after 30 ms, the dim
                        // stays for another 70 ms.
                        val held = (System.nanoTime() - pressedAtNanos) / 1_000_000L
                        val remaining = FlexMotion.PressReducedHoldMillis - held
                        if (remaining > 0L) delay(remaining)
                    }
                    progress.snapTo(0f)
                }
                else -> {
                    if (tap && progress.value < 1f) {
                        // The fade-in is finished in proportion to what is left: at progress 0.4
                        // with a 150 ms fade-in, it runs for 90 ms.
                        val remaining = ((1f - progress.value) * FlexMotion.PressFadeInMillis).roundToInt()
                        // The minimum of 1 keeps the duration positive when the remainder rounds
                        // to 0.
                        progress.animateTo(1f, tween(remaining.coerceAtLeast(1), easing = LinearEasing))
                    }
                    progress.animateTo(0f, tween(FlexMotion.PressFadeOutMillis, easing = LinearEasing))
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        val alpha = progress.value
        // At zero progress only the content is drawn.
        if (alpha <= 0f) {
            drawContent()
            return
        }
        val baseColor = if (indication.color.isSpecified) indication.color else Color.Black
        // For example, color alpha 1, indication alpha 0.2 and progress 0.5 give an overlay alpha
        // of 0.1.
        val color = baseColor.copy(alpha = (baseColor.alpha * indication.alpha * alpha).coerceIn(0f, 1f))
        if (indication.drawBehindContent) {
            drawDim(color)
            drawContent()
        } else {
            drawContent()
            drawDim(color)
        }
    }

    private fun ContentDrawScope.drawDim(color: Color) {
        val shape = indication.shape
        // Rectangles fill the whole bounds, so they need no outline.
        if (shape == RectangleShape) {
            drawRect(color)
            return
        }
        var outline = cachedOutline
        if (outline != null) {
            // A change in size or layout direction invalidates the cached outline, which is then
            // rebuilt below.
            if (cachedSize != size || cachedDirection != layoutDirection) outline = null
            if (outline != null) {
                drawOutline(outline, color)
                return
            }
        }
        outline = shape.createOutline(size, layoutDirection, this)
        cachedOutline = outline
        cachedSize = size
        cachedDirection = layoutDirection
        drawOutline(outline, color)
    }
}
