package com.velnerio.feature.contract.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.velnerio.core.ui.theme.FlexMotion

import kotlinx.coroutines.delay

// 화면 진입 모션: index마다 30ms 시차 후 300ms 페이드인 — FlexMotion.easeOut.
internal suspend fun animateSegmentAppear(
    index: Int,
    alpha: Animatable<Float, AnimationVector1D>,
    done: MutableState<Boolean>,
) {
    // A negative index counts as zero, and index 4 waits 120 ms before fading in.
    delay(index.coerceAtLeast(0) * 30L)
    // If cancelled during the delay or the animation, done stays false.
    alpha.animateTo(1f, tween(300, easing = FlexMotion.easeOut))
    done.value = true // 등장 완료 표시
}
