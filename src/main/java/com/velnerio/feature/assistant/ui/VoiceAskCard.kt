package com.velnerio.feature.assistant.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.caption
import com.velnerio.core.ui.theme.rowTitle

import kotlinx.coroutines.delay
import kotlin.math.sin

/**
 * "말로 물어보기" 카드 — 카드 탭 → [onClick].
 *
 * 예시 발화 회전:
 *  - [examples] 가 2개 이상이면 3초마다 다음 예시로 전환
 *  - reduced-motion 이면 전환 애니메이션 없이 즉시 교체
 *
 * 구성:
 *  - 좌측: mic 아이콘 tile + 부드러운 펄스 헤일로
 *  - 중앙: 타이틀 "말로 물어보세요" + 회전 예시 발화
 *  - 우측: chevron 으로 "탭 동작" 신호
 *  - radius 20dp / 좌우 padding 16dp
 *
 * a11y:
 *  - 카드 전체에 mergeDescendants, 회전 예시 텍스트는 semantics 에서 제외
 */
@Composable
fun VoiceAskCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    examples: List<String> = VoiceAskDefaults.examples,
) {
    val reducedMotion = rememberReducedMotion()
    // 회전 인덱스 — rememberSaveable 로 회전 후에도 끊김 최소화.
    var index by rememberSaveable { mutableIntStateOf(0) }

    // 3초마다 다음 예시로 자동 회전.
    LaunchedEffect(examples) {
        // With 0 or 1 example there is nothing to rotate, so no loop runs. A new list restarts the
        // effect but keeps the current index.
        if (examples.size < 2) return@LaunchedEffect
        while (true) {
            delay(3000L)
            // Wraps around, e.g. with 3 examples: 0 → 1 → 2 → 0. An index left out of range by a
            // shorter list is pulled back in on the next tick.
            index = (index + 1) % examples.size
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .semantics(mergeDescendants = true) {}
            .flexClickable(
                onClick = onClick,
                onClickLabel = "말로 물어보기",
                shape = CardShape,
            )
            .background(FlexColors.white)
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The halo runs only when reduced motion is off. The static tile is always shown.
        MicCircle(animate = !reducedMotion)

        Spacer(Modifier.width(14.dp))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "말로 물어보세요",
                style = MaterialTheme.typography.rowTitle.copy(fontWeight = FontWeight.Bold),
                color = FlexColors.grey900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // The saved index can point past the end when a shorter list arrives, so this falls
            // back to the first example. An empty list shows just the quote marks; an example that
            // already carries them (as the app's lists do) is shown as it is.
            val current = if (index in examples.indices) examples[index] else (examples.firstOrNull().orEmpty())
            // The incoming text waits 80ms and then runs 300ms. The outgoing text finishes in
            // 220ms, so the two overlap only briefly. New text rises from a third of its height
            // below, and old text leaves a quarter upward.
            AnimatedContent(
                targetState = current,
                transitionSpec = {
                    if (reducedMotion) {
                        // reduced-motion 이면 전환 없이 즉시 스왑.
                        EnterTransition.None togetherWith ExitTransition.None
                    } else {
                        (fadeIn(animationSpec = tween(300, delayMillis = 80)) +
                            slideInVertically(
                                animationSpec = tween(300, easing = FlexMotion.emphasizedDecelerate),
                                initialOffsetY = { it / 3 },
                            )) togetherWith
                            (fadeOut(animationSpec = tween(220)) +
                                slideOutVertically(
                                    animationSpec = tween(220, easing = FlexMotion.emphasizedAccelerate),
                                    targetOffsetY = { -it / 4 },
                                ))
                    }
                },
                label = "voiceExample",
                modifier = Modifier.clearAndSetSemantics {
                    // a11y — 회전 텍스트는 mergeDescendants 부모가 "말로 물어보기" 라벨로
                    // 묶이므로 자식의 cross-fade 중간 상태를 TalkBack 가 따로 읽지 않도록 차단.
                },
            ) { sentence ->
                Text(
                    text = if (sentence.startsWith("“")) sentence else "“$sentence”",
                    style = MaterialTheme.typography.caption.copy(fontSize = 13.sp, lineHeight = 18.sp),
                    color = FlexColors.grey600,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        Icon(
            imageVector = FlexIcons.chevronRight,
            contentDescription = null, // 부모 mergeDescendants 가 라벨 처리.
            tint = FlexColors.grey400,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * mic 아이콘 tile — 시각 사용자에게는 "여기로 입력 가능" hint.
 *
 * [animate] 가 false 면 펄스 헤일로 생략 — 정적 tile 만. 펄스 중에도 콘텐츠 레이아웃은 흔들리지 않음.
 */
@Composable
private fun MicCircle(animate: Boolean) {
    Box(
        modifier = Modifier.size(52.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (animate) {
            // 큰 펄스 헤일로 — 약한 블루 톤의 방사형 그라디언트.
            val transition = rememberInfiniteTransition(label = "micHalo")
            // One linear phase from 0 to 1 every 3.2 seconds. The easing is applied per frame
            // inside the Canvas.
            val pulse by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 3200,
                        easing = LinearEasing,
                    ),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "micHaloPhase",
            )
            // The halo is drawn first, so it sits behind the tile. Its 52dp size matches the Box,
            // so the pulse never changes layout.
            Canvas(modifier = Modifier.size(52.dp)) {
                val t = FastOutSlowInEasing.transform(pulse)
                // The eased radius grows from 0.74 to 1.04 of half the canvas. At 52dp that is
                // about 19.2dp up to 27.0dp.
                val baseRadius = size.minDimension / 2f * (0.74f + t * 0.30f)
                // Alpha follows a half sine of the phase: 0 at both ends, peaking at 0.45
                // mid-cycle. The Restart jump from 1 back to 0 is therefore invisible.
                val alpha = (sin(pulse * Math.PI.toFloat()) * 0.45f)
                drawCircle(
                    brush = Brush.radialGradient(
                        0.00f to FlexColors.blue200.copy(alpha = alpha),
                        0.55f to FlexColors.blue200.copy(alpha = alpha * 0.8f),
                        1.00f to FlexColors.blue200.copy(alpha = 0f),
                        center = center,
                        radius = baseRadius,
                    ),
                    radius = baseRadius,
                )
            }
        }
        // 코어 tile — 흰 카드 위 약한 블루 라운드 tile, mic 아이콘 (3D 자산).
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(FlexColors.blue50, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon3D(
                image = FlexImages.flatVoice,
                size = 24.dp,
            )
        }
    }
}

private val CardShape = RoundedCornerShape(20.dp)

@FlexPreviews
@Composable
private fun VoiceAskCardPreview() {
    FlexTheme {
        // Uses the default examples, so the preview rotates through them.
        VoiceAskCard(onClick = {})
    }
}
