/*
 * Shows a pre-scan intro as a bottom sheet: a floating 3D scan icon, a title and optional
 * subtitle, a card of tips, an optional "skip next time" checkbox row and a start button.
 * ScanIntroSheet only wraps ScanIntroContent in a FlexBottomSheet and routes the start click
 * through hideThen. The content is stateless: the caller owns the checkbox value and receives each
 * toggle through the callback. Under reduced motion or inspection mode, FloatingScanIcon and
 * SkipNextTimeRow drop their animations and draw their final state at once.
 */
package com.velnerio.core.scan

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.IconBadge
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.rememberReducedMotion

/**
 * 스캔을 시작하기 전에 보여주는 인트로 bottom sheet.
 *
 * 내용은 [ScanIntroContent] 가 그리고, [스캔 시작][startText] 을 누르면 시트를 접은 뒤
 * [onStart] 를 실행한다. [onDismiss] 는 시트가 닫힐 때 불린다.
 *
 * @param tips 보여줄 팁 목록 (기본 [ScanIntroDefaults.tips]).
 * @param startText CTA 라벨.
 * @param skipNextTime "다음부터는 바로 스캔할게요" 옵트인 줄의 체크 상태.
 *  [onSkipNextTimeChange] 와 함께 주어질 때만 줄을 그린다.
 */
@Composable
fun ScanIntroSheet(
    title: String,
    subtitle: String?,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    tips: List<ScanTip> = ScanIntroDefaults.Tips,
    startText: String = "스캔 시작",
    skipNextTime: Boolean? = null,
    onSkipNextTimeChange: ((Boolean) -> Unit)? = null,
) {
    // Dismissal is forwarded unchanged, so onDismiss runs for any dismiss request the sheet
    // raises.
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
    ) {
        // The start callback handed down is not onStart itself but a lambda that passes onStart to
        // hideThen, so whatever hideThen does happens around the caller's action.
        ScanIntroContent(
            title = title,
            subtitle = subtitle,
            tips = tips,
            startText = startText,
            skipNextTime = skipNextTime,
            onSkipNextTimeChange = onSkipNextTimeChange,
            onStart = { hideThen(onStart) },
        )
    }
}

/**
 * 인트로의 내용 — 플로팅 아이콘, 제목과 부제, 팁 목록, 옵트인 줄, 하단 고정
 * [스캔 시작][startText] CTA. [ColumnScope] receiver 라 시트 레이아웃에 결합되지 않는다.
 */
@Composable
fun ColumnScope.ScanIntroContent(
    title: String,
    subtitle: String?,
    tips: List<ScanTip>,
    startText: String,
    skipNextTime: Boolean?,
    onSkipNextTimeChange: ((Boolean) -> Unit)?,
    onStart: () -> Unit,
) {
    // CTA pinned to the bottom (outside the scroll) so it stays reachable no matter
    // how many tips are listed.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon box is 24dp larger than this size, so the icon actually takes 144dp of height
        // here.
        FloatingScanIcon(size = 120.dp)

        Spacer(Modifier.height(16.dp))
        Text(
            text = title,
            color = FlexColors.grey900,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )

        // A null, empty or whitespace-only subtitle drops both the text and its 8dp gap, so the
        // title sits directly above the tips.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = subtitle,
                color = FlexColors.grey600,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }

        // With an empty list the whole card and its 24dp gap are skipped, not drawn as an empty
        // rounded box.
        if (tips.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            // 팁 목록은 하나의 둥근 카드에 담는다.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FlexColors.grey50, RoundedCornerShape(20.dp))
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 팁은 1부터 시작하는 순서로 차례차례 등장한다.
                tips.forEachIndexed { index, tip ->
                    TipRow(
                        tip = tip,
                        modifier = Modifier.appearAnimation(index + 1, "scan-tip-$index"),
                    )
                }
            }
        }

        // 옵트인 줄은 상태와 콜백이 모두 주어질 때만 그린다.
        if (skipNextTime != null && onSkipNextTimeChange != null) {
            Spacer(Modifier.height(12.dp))
            // The row only flips the value through the callback; unless the caller feeds the new
            // value back as skipNextTime, the checkmark does not change.
            SkipNextTimeRow(
                checked = skipNextTime,
                onCheckedChange = onSkipNextTimeChange,
            )
        }

        // Bottom breathing room stays inside the scroll area, so it scrolls with the content
        // rather than sitting above the button.
        Spacer(Modifier.height(20.dp))
    }

    // Placed after the weighted, scrolling column in the same ColumnScope; weight(1f, fill =
    // false) lets that column shrink to what remains after the button and scroll past that,
    // without growing when the content is short.
    FlexPrimaryButton(
        text = startText,
        onClick = onStart,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        // Leading document-scanner glyph on the primary CTA.
        icon = Icons.Rounded.DocumentScanner,
    )
}

/**
 * 플로팅 스캔 아이콘: blue50 방사형 글로 위에서 3D 아이콘이 등장할 때 0.82 에서 1 로
 * 튀어 오른 뒤 ±5dp 로 위아래 부유한다.
 *
 * 모션 감소나 인스펙션 모드에서는 등장과 부유 없이 정지 상태로 그린다.
 */
@Composable
fun FloatingScanIcon(size: Dp, modifier: Modifier = Modifier) {
    // Inspection mode counts as reduced so tooling previews show the settled icon instead of a
    // frozen mid-animation frame.
    val reduced = rememberReducedMotion() || LocalInspectionMode.current

    // The start scale is chosen once when first remembered: 1 when reduced, so no pop is visible,
    // otherwise 0.82.
    val pop = remember {
        Animatable(if (reduced) 1f else 0.82f)
    }
    // Keyed on Unit, so the pop plays once each time the icon enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        if (!reduced) pop.animateTo(1f, FlexMotion.popSpring())
    }

    // Converted to pixels because graphicsLayer translation is in pixels; at density 2.75 this is
    // 13.75px.
    val amplitude = with(LocalDensity.current) { 5.dp.toPx() }
    // No infinite transition is created when reduced, and the null hover later maps to a zero
    // offset.
    val hover = if (reduced) {
        null
    } else {
        // The phase sweeps -1 to 1 over 2400ms and then back, so one full up-and-down cycle takes
        // 4800ms.
        rememberInfiniteTransition(label = "scan-icon-float").animateFloat(
            initialValue = -1f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2400, easing = FlexMotion.standard),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "scan-icon-float-phase",
        )
    }

    val glowColor = FlexColors.blue50
    Box(
        modifier = modifier
            .size(size + 24.dp) // glow headroom
            .drawBehind {
                // Soft blue radial glow behind the 3D illustration, fading to transparent.
                val center = Offset(this.size.width / 2f, this.size.height * 0.58f)
                // For size 120dp the box is 144dp square, giving a 72dp radius with the gradient
                // centre at (72dp, about 83.5dp).
                val radius = this.size.minDimension * 0.5f
                // Past its radius the gradient holds its last, fully transparent colour, so the
                // glow fades out before the circle edge.
                val glow = Brush.radialGradient(
                    colors = listOf(
                        glowColor,
                        glowColor.copy(alpha = 0f),
                    ),
                    center = center,
                    radius = radius,
                )
                // The circle uses the default centre and radius (box centre, half the smaller
                // side) while the gradient is centred lower at 58% height, so the glow sits mostly
                // below the middle and the circle's top is transparent.
                drawCircle(brush = glow)
            },
        contentAlignment = Alignment.Center,
    ) {
        // Drawn at the requested size and centred, which leaves 12dp of glow around every side.
        Icon3D(
            FlexImages.flatScan,
            Modifier.graphicsLayer {
                // Pop-in scale plus the vertical hover.
                scaleX = pop.value
                // Scale and translation are read inside graphicsLayer, so animation frames update
                // the layer without recomposing this composable.
                scaleY = pop.value
                // Phase times amplitude gives an offset between -5dp and +5dp in pixels; the phase
                // at -1 moves the icon 5dp up.
                translationY = (hover?.value ?: 0f) * amplitude
            },
            size,
        )
    }
}

/**
 * One tip row: a tinted icon badge on the left and a title with optional description on the right.
 */
@Composable
private fun TipRow(tip: ScanTip, modifier: Modifier = Modifier) {
    // The 64dp minimum keeps rows of a similar height whether or not a description is shown.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(tip.icon, tip.tone, size = 40.dp, iconSize = 22.dp)
        Spacer(Modifier.width(14.dp))
        // The weighted text column takes all width left after the 40dp badge and 14dp gap, so long
        // text wraps instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = tip.title,
                color = FlexColors.grey900,
                style = MaterialTheme.typography.titleMedium,
            )
            // A blank description is omitted entirely, so a title-only tip has no empty second
            // line.
            if (!tip.description.isNullOrBlank()) {
                Text(
                    text = tip.description,
                    color = FlexColors.grey600,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * A circular custom checkbox row; the whole row is the touch target and reports itself as a
 * checkbox to accessibility services.
 */
@Composable
private fun SkipNextTimeRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val reducedMotion = rememberReducedMotion()
    // Fill and ring animate separately over 150ms, or jump instantly under reduced motion, so
    // checking makes the circle go from a grey ring to solid blue.
    val fill by animateColorAsState(
        targetValue = if (checked) FlexColors.blue500 else Color.Transparent,
        animationSpec = if (reducedMotion) snap() else tween(150),
        label = "skip-check-fill",
    )
    val ring by animateColorAsState(
        targetValue = if (checked) FlexColors.blue500 else FlexColors.grey300,
        animationSpec = if (reducedMotion) snap() else tween(150),
        label = "skip-check-ring",
    )

    // The click always requests the inverse of the current value; the row keeps no state of its
    // own.
    Row(
        modifier = Modifier
            .flexClickable(
                onClick = { onCheckedChange(!checked) },
                enabled = true,
                shape = RoundedCornerShape(12.dp),
                role = Role.Checkbox,
            )
            .semantics {
                // ToggleableState(true) gives On and false gives Off, which lets screen readers
                // announce the checked state alongside the Korean state text.
                toggleableState = ToggleableState(checked)
                stateDescription = if (checked) "선택됨" else "선택 안 됨"
            }
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 22dp circle is drawn with a background plus a 2dp border in the same shape, so when
        // unchecked only the ring shows over a transparent fill.
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(fill, CircleShape)
                .border(2.dp, ring, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                // No content description, because the row's semantics already report whether it is
                // checked.
                Icon(
                    FlexIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = FlexColors.white,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = "다음부터는 바로 스캔할게요",
            color = FlexColors.grey700,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
