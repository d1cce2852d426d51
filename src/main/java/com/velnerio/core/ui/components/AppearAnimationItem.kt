package com.velnerio.core.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.velnerio.core.ui.theme.FlexMotion
import kotlinx.coroutines.delay

/**
 * 리스트 첫 등장 애니메이션.
 *
 * [index] * 30 밀리초 대기 후 [progress]를 400ms에 걸쳐 1로 전환(감속)하고,
 * [doneDelegate]를 `true`로 갱신한다. 인덱스에 따라 시작 시점이 계단식으로 어긋난다.
 */
internal suspend fun appearAnimationItem(
    index: Int,
    progress: Animatable<Float, AnimationVector1D>,
    doneDelegate: MutableState<Boolean>,
) {
    // A negative index gets no delay, and index 5 waits 150 ms.
    delay(index.coerceAtLeast(0) * FlexMotion.StaggerMillis.toLong())
    progress.animateTo(1f, tween(400, easing = FlexMotion.emphasizedDecelerate))
    // This is reached only if animateTo completes without cancellation.
    doneDelegate.value = true
}
