/*
 * Suspends while the check circle springs to 1 with the theme's pop spring, and returns once it
 * settles.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.velnerio.core.ui.theme.FlexMotion

/**
 * 체크 원이 spring으로 1까지 팝.
 */
internal suspend fun animateSuccessCircle(circle: Animatable<Float, AnimationVector1D>) {
    circle.animateTo(targetValue = 1f, animationSpec = FlexMotion.popSpring())
}
