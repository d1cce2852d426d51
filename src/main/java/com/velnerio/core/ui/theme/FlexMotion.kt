package com.velnerio.core.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.dp

/**
 * Motion constants & physical springs. Interface **timings** (duration, easing) go through
 * [FlexMotion]; state **cross-fades** live in [stateTween]; physical springs are used for press
 * feedback and other tactile motion.
 */
object FlexMotion {
    /**
     * Control points are x1, y1, x2, y2 of a cubic Bézier from (0,0) to (1,1). Every y here lies
     * in 0..1, so none of these easings overshoot.
     */
    val standard: Easing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
    val emphasizedDecelerate: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)
    /**
     * Starts slow and ends steep, because the second control point's y is only 0.15.
     */
    val emphasizedAccelerate: Easing = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f)
    val easeOut: Easing = CubicBezierEasing(0.33f, 1.0f, 0.68f, 1.0f)

    /**
     * Durations are milliseconds, typed Int to match the durationMillis parameter of tween.
     */
    const val DurationShort = 150
    const val DurationMedium = 220
    const val DurationLong = 300
    const val DurationCountUp = 600

    /** Delay between consecutive items of a staggered appear. */
    const val StaggerMillis = 30

    /** Cap on the number of items that take part in a stagger. */
    const val StaggerMaxItems = 8

    // Press contract timings, exported for specs that build a `tween` directly.
    const val PressFadeInMillis = 90

    /**
     * Long, unlike the other press timings, so it fits Long-millisecond APIs without conversion.
     */
    const val PressReducedHoldMillis = 110L

    /**
     * Twice PressFadeInMillis: the overlay appears in 90 ms and clears in 180 ms.
     */
    const val PressFadeOutMillis = 180

    /** Default pressed scale. */
    const val PressedScale = 0.96f

    /** Pressed scale for rows. */
    const val PressedScaleRow = 0.98f

    /** Pressed scale for compact icon activators. */
    const val PressedScaleIcon = 0.9f

    /** Opacity of the pressed-state overlay. */
    const val PressOverlayAlpha = 0.07f

    /** Pressed overlay opacity on a coloured surface. */
    const val PressOverlayAlphaOnColor = 0.14f

    /** Pressed overlay opacity in dark mode. */
    const val PressOverlayAlphaOnDark = 0.16f

    /** Vertical rise distance for appear animations. */
    val appearRise = 12.dp

    /**
     * Press spring (tactile mode). Stiffness 1500 with dampingRatio 0.6 gives a quick scale change
     * with a small overshoot.
     */
    fun <T> pressSpring(): SpringSpec<T> = spring(dampingRatio = 0.6f, stiffness = 1500f)

    /**
     * Fast spring into the pressed state: critically damped and stiff, so the scale is reached
     * quickly and without overshoot. Release uses [pressSpring].
     */
    fun <T> pressDownSpring(): SpringSpec<T> = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 10_000f)

    /** Spring for reveal/hide slides. */
    fun <T> slideSpring(): SpringSpec<T> = spring(dampingRatio = 0.82f, stiffness = 400f)

    /** Bouncy spring for scale morphs of state icons. */
    fun <T> popSpring(): SpringSpec<T> = spring(dampingRatio = 0.55f, stiffness = 400f)

    /** State cross-fade (content visible/hidden). */
    fun <T> stateTween(durationMillis: Int = DurationMedium): TweenSpec<T> {
        // Zero delay starts the cross-fade on the same frame the state changes.
        return tween(durationMillis = durationMillis, delayMillis = 0, easing = standard)
    }
}
