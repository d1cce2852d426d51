/*
 * Builds the four NavHost transitions from private factories: a pushed screen slides in from a
 * quarter of the width while fading in, and the screen it covers slides a tenth left and dims to
 * UNDERNEATH_ALPHA instead of vanishing. Popping runs the same motion in reverse. Slides share one
 * 300 ms emphasized-decelerate tween; fades are linear and shorter.
 */
package com.velnerio.core.ui.theme

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

/**
 * Navigation animation for [androidx.navigation.compose.NavHost] ‚ÄĒ a horizontal slide with an
 * emphasized-decelerate easing combined with a linear fade.
 */
object FlexTransitions {
    /**
     * Both fades end before the 300 ms slide does, so opacity settles while the screen is still
     * moving.
     */
    private const val FadeInMillis = 220
    private const val FadeOutMillis = 200

    /**
     * Alpha the covered screen fades to on push, and fades back from on pop.
     */
    const val UNDERNEATH_ALPHA = 0.85f

    private fun <T> slideSpec(): TweenSpec<T> =
        tween(
            durationMillis = 300,
            delayMillis = 0,
            easing = FlexMotion.emphasizedDecelerate,
        )

    /**
     * The offset lambda gets the full width in pixels: at 1080 px this screen starts 270 px to the
     * right, while Exit and PopEnter use -108 px.
     */
    private val Enter = {
        slideInHorizontally(slideSpec()) { it / 4 } +
            fadeIn(tween(durationMillis = FadeInMillis, easing = LinearEasing))
    }
    private val Exit = {
        slideOutHorizontally(slideSpec()) { -it / 10 } +
            fadeOut(
                tween(durationMillis = FadeOutMillis, easing = LinearEasing),
                targetAlpha = UNDERNEATH_ALPHA,
            )
    }
    private val PopEnter = {
        slideInHorizontally(slideSpec()) { -it / 10 } +
            fadeIn(
                tween(durationMillis = FadeInMillis, easing = LinearEasing),
                initialAlpha = UNDERNEATH_ALPHA,
            )
    }
    private val PopExit = {
        slideOutHorizontally(slideSpec()) { it / 4 } +
            fadeOut(tween(durationMillis = FadeOutMillis, easing = LinearEasing))
    }

    /**
     * Each entry ignores its scope and calls the factory, so every navigation gets a newly built
     * transition.
     */
    val enter: (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition = { Enter() }
    val exit: (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition = { Exit() }
    val popEnter: (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition = { PopEnter() }
    val popExit: (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition = { PopExit() }
}
