/*
 * Shows a full-screen modal where the user drags a normalized rectangle over a scan image and
 * hands it to onConfirm. RegionEditorDialog loads a bitmap sized from the window, keeps the
 * selection in saveable state, and crossfades between a loading shimmer, CropCanvas and a failure
 * panel. CropCanvas maps the normalized rect onto the on-screen image box and picks a handle when
 * a drag starts. On each drag step it clamps the edited edges and reports a new rect back to the
 * dialog, which stores it and recomposes. drawCropOverlay paints the dim, grid, border and handles
 * from that same rect, using the same pixel mapping as the hit tests.
 */
package com.velnerio.core.scan

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FitScreen
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velnerio.core.common.NormRect
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.screenHorizontalPadding
import com.velnerio.core.ui.components.shimmer
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.rememberReducedMotion
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 스캔 이미지 위 영역 지정 다이얼로그(모달). */
@Composable
fun RegionEditorDialog(
    imagePath: String,
    initial: NormRect?,
    onConfirm: (NormRect) -> Unit,
    onDismiss: () -> Unit,
    title: String = "영역 조정",
) {
    // Tapping outside does not dismiss, so a stray touch cannot throw away edits.
    // usePlatformDefaultWidth=false lets the editor fill the window. decorFitsSystemWindows=false
    // lets content reach under the system bars, which is why the Column below pads by the
    // system-bar insets.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // 에디터는 밝은 배경 위에 띄우므로 시스템 바 아이콘을 어둡게 맞춘다.
        SystemBarIcons(lightIcons = false)
        // 창 크기의 긴 변을 기준으로 표시 해상도를 정한다.
        val windowInfo = LocalWindowInfo.current
        val windowHeight = windowInfo.containerSize.height
        // Example: a 1080x2400 window gives 2400, clamped to 2048. A 720x1000 window gives 1000,
        // raised to 1200. A zero size before measurement also ends at 1200, so the decode target
        // always stays within 1200..2048 px.
        val windowPhysical =
            max(windowInfo.containerSize.width, windowHeight)
                .coerceIn(1200, 2048)

        // bitmapState.value moves among Loading, Ready and Failed. The when block below and the
        // isReady flag both read it.
        val bitmapState = rememberFullPageBitmap(
            imagePath = rememberScanDisplayPath(imagePath, false),
            maxLongEdge = windowPhysical,
        )

        // The state is keyed on initial, so passing a different initial rect restarts the
        // selection. Configuration changes restore the last dragged rect through NormRectSaver.
        var selection by rememberSaveable(initial, stateSaver = NormRectSaver) {
            mutableStateOf(startSelection(initial))
        }
        // Both action buttons stay disabled until the bitmap is Ready, so Apply and Full selection
        // cannot fire while loading or after a failure.
        val isReady = bitmapState.value is ScanBitmapState.Ready
        // 모션 민감 사용자는 크로스페이드 대신 즉시 교체.
        val reduced = rememberReducedMotion()
        // 창 높이가 낮으면 힌트를 접어 캔버스 공간을 지킨다. 제목·닫기는 항상 남는다.
        val compactEditor = if (windowHeight > 0) {
            val density = LocalDensity.current
            // Example: 900 px at density 2.0 is 450dp, which is below 480dp, so the hint text is
            // dropped.
            with(density) { windowHeight.toDp() } < SHORT_EDITOR_HEIGHT
        } else {
            // A zero height means the window is not measured yet, so the hint stays visible rather
            // than flickering off.
            false
        }

        // The header and the action row take their natural height, and the image box takes
        // whatever height is left between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(FlexColors.white)
                // 헤더/하단 바가 시스템 바 아래로 그려지지 않게 인셋만큼 비켜둔다.
                .windowInsetsPadding(FlexWindowInsets.systemBars),
        ) {
            EditorHeader(title = title, onClose = onDismiss, showHint = !compactEditor)

            // weight(1f) gives the image area all remaining height. The clip comes before
            // background so the grey surface and the image inside share the rounded corners.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(FlexColors.grey100),
                contentAlignment = Alignment.Center,
            ) {
                // 이미지 전환 Crossfade — 로딩 shimmer ↔ 비트맵 ↔ 실패 패널.
                Crossfade(
                    targetState = bitmapState.value,
                    animationSpec = if (reduced) snap() else tween(220),
                    label = "region-editor-image",
                ) { current ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The Ready branch writes every drag update back into selection, which
                        // recomposes CropCanvas with the new rect. The other branches never touch
                        // the selection.
                        when (current) {
                            is ScanBitmapState.Ready -> CropCanvas(
                                image = current.image,
                                rect = selection,
                                onRectChange = { selection = it },
                            )
                            ScanBitmapState.Loading -> Box(
                                Modifier
                                    .padding(40.dp)
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(12.dp))
                                    .shimmer(FlexColors.grey200, FlexColors.grey100)
                                    .semantics { contentDescription = "스캔 이미지를 불러오는 중" },
                            )
                            ScanBitmapState.Failed -> ImageUnavailable(
                                message = "스캔 이미지를 불러올 수 없어요",
                                iconSize = 36.dp,
                            )
                        }
                    }
                }
            }

            // Apply hands out the normalized selection rather than the raw state. Full selection
            // replaces the state with NormRect.FULL, and that change is saved like any drag.
            EditorActions(
                ready = isReady,
                onFull = { selection = NormRect.FULL },
                onApply = {
                    onConfirm(selection.normalized())
                },
            )
        }
    }
}

/**
 * This is the fallback when initial is null or fails isValid: 10%–90% of the width and 30%–45% of
 * the height.
 */
private val DefaultSelection = NormRect(0.1f, 0.30f, 0.90f, 0.45f)

// 선택 영역 바깥을 덮는 반투명 딤.
private val OutsideDim = Color(0x73191F28)

/**
 * The four floats are saved in left, top, right, bottom order, and restore reads indices 0..3 in
 * that same order, so the two lambdas must change together.
 */
private val NormRectSaver: Saver<NormRect, Any> = listSaver(
    save = { listOf(it.left, it.top, it.right, it.bottom) },
    restore = { NormRect(it[0], it[1], it[2], it[3]) },
)

// 이 높이보다 낮은 창에서는 힌트 문구를 숨긴다.
private val SHORT_EDITOR_HEIGHT = 480.dp

// 유효한 초기 영역이 없으면 기본 선택으로 시작하고, 최소 크기를 보장한다.
private fun startSelection(initial: NormRect?): NormRect {
    // An initial rect that fails NormRect.isValid after normalizing falls back to
    // DefaultSelection. The 0.04 by 0.03 minimum matches the limits the edge drags enforce in
    // CropCanvas.
    val rect = initial?.normalized()?.takeIf { it.isValid } ?: DefaultSelection
    return CropMath.ensureMinSize(rect, minWidth = 0.04f, minHeight = 0.03f)
}

/**
 * The close button is pinned to the start of a 56dp bar and the title is centered across the full
 * width. The 56dp horizontal padding on both sides makes a long title ellipsize before it reaches
 * the button area.
 */
@Composable
private fun EditorHeader(title: String, onClose: () -> Unit, showHint: Boolean = true) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            FlexIconButton(
                icon = FlexIcons.close,
                contentDescription = "닫기",
                onClick = onClose,
                modifier = Modifier.align(Alignment.CenterStart),
            )
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = FlexColors.grey900,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .padding(horizontal = 56.dp)
                    .semantics { heading() },
            )
        }
        // Only the hint is optional, so the title and close button stay in compact windows.
        if (showHint) {
            Text(
                text = "모서리나 가장자리를 끌어서 영역을 맞춰 주세요",
                style = MaterialTheme.typography.bodyMedium,
                color = FlexColors.grey600,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 24.dp, bottom = 8.dp),
            )
        }
    }
}

/**
 * Both buttons follow ready. The 1 : 1.4 weights give Apply the larger share of the row.
 */
@Composable
private fun EditorActions(
    ready: Boolean,
    onFull: () -> Unit,
    onApply: () -> Unit,
) {
    val horizontalPadding = screenHorizontalPadding()
    Row(
        modifier = Modifier
            .contentMaxWidth()
            .padding(start = horizontalPadding, top = 8.dp, end = horizontalPadding, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FlexSecondaryButton(
            text = "전체 선택",
            onClick = onFull,
            icon = Icons.Rounded.FitScreen,
            enabled = ready,
            modifier = Modifier.weight(1f),
        )
        FlexPrimaryButton(
            text = "적용",
            onClick = onApply,
            enabled = ready,
            modifier = Modifier.weight(1.4f),
        )
    }
}

/**
 * Draws the image inside a padded, fitted box and turns drags on the overlay into new normalized
 * rects through onRectChange. It never stores the rect itself; rect always comes from the caller.
 */
@Composable
private fun CropCanvas(
    image: ImageBitmap,
    rect: NormRect,
    onRectChange: (NormRect) -> Unit,
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val reduced = rememberReducedMotion()
    // pointerInput restarts only when fit or the touch radii change. Without these wrappers, the
    // gesture lambdas would keep the rect and callback from the composition that started them.
    val currentRect by rememberUpdatedState(rect)
    val currentOnRectChange by rememberUpdatedState(onRectChange)
    // Set when a drag starts and reset on end or cancel. It drives the grow animation and decides
    // which handle is drawn enlarged.
    var activeHandle by remember { mutableStateOf(CropHandle.None) }
    // 핸들을 잡고 있는 동안 핸들과 격자를 키워 보여 준다.
    val grow by animateFloatAsState(
        targetValue = if (activeHandle != CropHandle.None) 1f else 0f,
        animationSpec = if (reduced) snap() else FlexMotion.pressSpring(),
        label = "crop-handle-grow",
    )

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // 핸들이 잘리지 않도록 이미지 둘레에 여백을 둔다.
        val inset = with(density) { 28.dp.toPx() }
        val maxWidth = constraints.maxWidth.toFloat()
        val maxHeight = constraints.maxHeight.toFloat()
        // The fit is computed for the space left after a 28dp inset on every side. max(1f, …)
        // keeps that space positive when the box is narrower or shorter than 56dp.
        val contained = FitMath.contain(
            image.width.toFloat(),
            image.height.toFloat(),
            max(1f, maxWidth - 2f * inset),
            max(1f, maxHeight - 2f * inset),
        )
        // contained is relative to the inset area, so adding the inset moves it into canvas
        // coordinates, where the Image, the hit tests and the overlay all work.
        val fit = contained.copy(left = contained.left + inset, top = contained.top + inset)
        // Corner touch targets (36dp) are larger than edge targets (30dp), and corners are tested
        // first in onDragStart.
        val edgeTouch = with(density) { 30.dp.toPx() }
        val cornerTouch = with(density) { 36.dp.toPx() }

        // FillBounds stretches the bitmap to exactly the fit size at the fit offset, so image
        // pixels line up with the box the overlay and the gesture math use.
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = Modifier
                .offset { IntOffset(fit.left.roundToInt(), fit.top.roundToInt()) }
                .size(with(density) { fit.width.toDp() }, with(density) { fit.height.toDp() }),
            contentScale = ContentScale.FillBounds,
        )
        // The Canvas covers the whole box including the inset, so knobs hanging past the image
        // edge still receive touches.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = "스캔 이미지 위의 선택 영역" }
                .pointerInput(fit, edgeTouch, cornerTouch) {
                    detectDragGestures(
                        onDragStart = { start ->
                            val current = currentRect.normalized()
                            val left = fit.left + current.left * fit.width
                            val top = fit.top + current.top * fit.height
                            val right = fit.left + current.right * fit.width
                            val bottom = fit.top + current.bottom * fit.height
                            // 모서리 우선, 다음 가장자리, 영역 안쪽은 이동.
                            val handle = when {
                                // Worked example: rect at left 100, top 200, right 500, bottom 600
                                // px. A touch at (120, 230) is 20 and 30 px from the top-left
                                // corner, both within 36, so it picks TopLeft before any edge test
                                // runs.
                                abs(start.x - left) <= cornerTouch && abs(start.y - top) <= cornerTouch ->
                                    CropHandle.TopLeft
                                abs(start.x - right) <= cornerTouch && abs(start.y - top) <= cornerTouch ->
                                    CropHandle.TopRight
                                abs(start.x - left) <= cornerTouch && abs(start.y - bottom) <= cornerTouch ->
                                    CropHandle.BottomLeft
                                abs(start.x - right) <= cornerTouch && abs(start.y - bottom) <= cornerTouch ->
                                    CropHandle.BottomRight
                                // Edge tests also require the touch to fall along that edge's
                                // span. With the same rect, a touch at (110, 400) is outside every
                                // corner zone, 400 lies in 200..600 and is 10 px from left, so it
                                // picks Left.
                                start.y in top..bottom && abs(start.x - left) <= edgeTouch -> CropHandle.Left
                                start.y in top..bottom && abs(start.x - right) <= edgeTouch -> CropHandle.Right
                                start.x in left..right && abs(start.y - top) <= edgeTouch -> CropHandle.Top
                                start.x in left..right && abs(start.y - bottom) <= edgeTouch -> CropHandle.Bottom
                                // A touch inside the rect but away from every handle moves the
                                // whole rect. A touch outside gives None, and onDrag then ignores
                                // the whole gesture.
                                start.x in left..right && start.y in top..bottom -> CropHandle.Move
                                else -> CropHandle.None
                            }
                            activeHandle = handle
                            if (handle != CropHandle.None) {
                                // Haptic feedback fires only when a handle was actually grabbed,
                                // not for a touch that missed the rect.
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                        },
                        onDrag = { change, dragAmount ->
                            val handle = activeHandle
                            if (handle != CropHandle.None && fit.width > 0f && fit.height > 0f) {
                                // The change is consumed only while a handle is active, so touches
                                // that grabbed nothing stay available to other handlers.
                                change.consume()
                                // Pixel deltas become fractions of the image box. Example:
                                // fit.width 800 and a 40 px drag give dx 0.05.
                                val dx = dragAmount.x / fit.width
                                val dy = dragAmount.y / fit.height
                                // Each step starts from the latest rect seen by composition and
                                // adds only this event's delta.
                                val current = currentRect.normalized()
                                var left = current.left
                                var top = current.top
                                var right = current.right
                                var bottom = current.bottom
                                if (handle == CropHandle.Move) {
                                    val width = right - left
                                    val height = bottom - top
                                    // Move keeps the size and clamps the origin to 0..1−size.
                                    // Example: left 0.8, width 0.15, dx 0.1 gives 0.9, capped to
                                    // 0.85, so right ends at 1.0.
                                    left = (left + dx).coerceAtMost(1f - width).coerceAtLeast(0f)
                                    top = (top + dy).coerceAtMost(1f - height).coerceAtLeast(0f)
                                    right = left + width
                                    bottom = top + height
                                } else {
                                    if (handle == CropHandle.Left || handle == CropHandle.TopLeft ||
                                        handle == CropHandle.BottomLeft
                                    ) {
                                        // The left edge stops 0.04 short of right and never goes
                                        // below 0. Example: right 0.5, left 0.3, dx 0.25 gives
                                        // 0.55, clamped to 0.46.
                                        left = (left + dx).coerceAtMost(right - 0.04f).coerceAtLeast(0f)
                                    }
                                    if (handle == CropHandle.Right || handle == CropHandle.TopRight ||
                                        handle == CropHandle.BottomRight
                                    ) {
                                        // Here the lower bound is applied first, so the cap at 1
                                        // wins if the two conflict. Corner handles run both their
                                        // horizontal and vertical branches.
                                        right = (right + dx).coerceAtLeast(left + 0.04f).coerceAtMost(1f)
                                    }
                                    if (handle == CropHandle.Top || handle == CropHandle.TopLeft ||
                                        handle == CropHandle.TopRight
                                    ) {
                                        // The vertical edges keep a 0.03 minimum gap, mirroring
                                        // the 0.04 horizontal one and the minimum used in
                                        // startSelection.
                                        top = (top + dy).coerceAtMost(bottom - 0.03f).coerceAtLeast(0f)
                                    }
                                    if (handle == CropHandle.Bottom || handle == CropHandle.BottomLeft ||
                                        handle == CropHandle.BottomRight
                                    ) {
                                        bottom = (bottom + dy).coerceAtLeast(top + 0.03f).coerceAtMost(1f)
                                    }
                                }
                                // The new rect goes to the dialog, which stores it in selection
                                // and passes it back as rect on the next composition.
                                currentOnRectChange(NormRect(left, top, right, bottom))
                            }
                        },
                        onDragEnd = { activeHandle = CropHandle.None },
                        onDragCancel = { activeHandle = CropHandle.None },
                    )
                },
        ) {
            // The drawing reads the rect parameter and the animated grow value, so it redraws on
            // each reported change and each animation frame.
            drawCropOverlay(fit, rect, activeHandle, grow)
        }
    }
}

/**
 * Converts the rect to pixels exactly as onDragStart does, so each knob and pill sits where its
 * hit zone is tested.
 */
private fun DrawScope.drawCropOverlay(
    fit: FitBox,
    rect: NormRect,
    active: CropHandle,
    grow: Float,
) {
    val r = rect.normalized()
    val left = fit.left + r.left * fit.width
    val top = fit.top + r.top * fit.height
    val right = fit.left + r.right * fit.width
    val bottom = fit.top + r.bottom * fit.height
    val width = right - left
    val height = bottom - top

    // 선택 영역 바깥(위·아래·왼쪽·오른쪽)을 어둡게 덮는다.
    drawRect(OutsideDim, Offset(fit.left, fit.top), Size(fit.width, max(0f, top - fit.top)))
    drawRect(OutsideDim, Offset(fit.left, bottom), Size(fit.width, max(0f, fit.bottom - bottom)))
    // The left and right bands span only the selection height, because the top and bottom bands
    // already cover the full width. max(0f, …) keeps the sizes non-negative when the selection
    // touches the image border.
    drawRect(OutsideDim, Offset(fit.left, top), Size(max(0f, left - fit.left), height))
    drawRect(OutsideDim, Offset(right, top), Size(max(0f, fit.right - right), height))

    // 드래그 중에는 3분할 격자를 보여 준다.
    if (grow > 0.01f) {
        // The grid fades in with grow, from alpha 0 up to 0.35 once the handle animation
        // completes.
        val gridColor = FlexColors.blue500.copy(alpha = grow * 0.35f)
        val gridStroke = 1.dp.toPx()
        // i = 1 and 2 give one vertical and one horizontal line at each third of the selection.
        for (i in 1 until 3) {
            val x = width * i / 3f + left
            val y = top + i * height / 3f
            drawLine(gridColor, Offset(x, top), Offset(x, bottom), gridStroke)
            drawLine(gridColor, Offset(left, y), Offset(right, y), gridStroke)
        }
    }

    // A 4dp white stroke under a 2dp blue stroke leaves a white rim, so the border stays visible
    // on both dark and light scans.
    drawRect(Color.White, Offset(left, top), Size(width, height), style = Stroke(4.dp.toPx()))
    drawRect(FlexColors.blue500, Offset(left, top), Size(width, height), style = Stroke(2.dp.toPx()))

    val moving = active == CropHandle.Move
    val pillLength = 26.dp.toPx()
    val pillThickness = 8.dp.toPx()

    // scale runs from 1 to 1.25 when this handle is active or the whole rect is moving. Example:
    // at grow 1, a 26dp pill becomes 32.5dp long. The radius is half the shorter side, so the pill
    // is always a capsule, drawn over a shadow shifted 1dp down.
    fun pill(cx: Float, cy: Float, horizontal: Boolean, handle: CropHandle) {
        val scale = 0.25f * grow * (if (active == handle || moving) 1f else 0f) + 1f
        val pillWidth = (if (horizontal) pillLength else pillThickness) * scale
        val pillHeight = scale * (if (horizontal) pillThickness else pillLength)
        val topLeft = Offset(cx - pillWidth / 2f, cy - pillHeight / 2f)
        val radius = min(pillWidth, pillHeight) / 2f
        val cornerRadius = CornerRadius(radius, radius)
        drawRoundRect(
            Color(0x26000000),
            topLeft + Offset(0f, 1.dp.toPx()),
            Size(pillWidth, pillHeight),
            cornerRadius,
        )
        drawRoundRect(Color.White, topLeft, Size(pillWidth, pillHeight), cornerRadius)
        drawRoundRect(
            FlexColors.blue500,
            topLeft,
            Size(pillWidth, pillHeight),
            cornerRadius,
            style = Stroke(2.dp.toPx()),
        )
    }

    // 가장자리 핸들은 변이 충분히 길 때만 그린다.
    val minSpan = pillLength * 2.2f
    // minSpan is 26dp × 2.2 = 57.2dp. Shorter sides show only their corner knobs, so the pills do
    // not crowd them.
    if (width > minSpan) {
        val cx = left + width / 2f
        pill(cx, top, true, CropHandle.Top)
        pill(cx, bottom, true, CropHandle.Bottom)
    }
    if (height > minSpan) {
        val cy = top + height / 2f
        pill(left, cy, false, CropHandle.Left)
        pill(right, cy, false, CropHandle.Right)
    }

    val knobRadius = 10.dp.toPx()

    fun knob(cx: Float, cy: Float, handle: CropHandle) {
        // The knob grows from 10dp up to 13dp radius under the same active-or-moving rule as the
        // pills. The blue ring is inset 1.5dp inside the white fill.
        val radius = knobRadius * (0.3f * grow * (if (active == handle || moving) 1f else 0f) + 1f)
        drawCircle(
            Color(0x29000000),
            1.dp.toPx() + radius,
            Offset(cx, cy + 1.5.dp.toPx()),
        )
        drawCircle(Color.White, radius, Offset(cx, cy))
        drawCircle(
            FlexColors.blue500,
            radius - 1.5.dp.toPx(),
            Offset(cx, cy),
            style = Stroke(3.dp.toPx()),
        )
    }

    // The knobs are drawn last, so they sit above the border and the edge pills where they overlap
    // at small sizes.
    knob(left, top, CropHandle.TopLeft)
    knob(right, top, CropHandle.TopRight)
    knob(left, bottom, CropHandle.BottomLeft)
    knob(right, bottom, CropHandle.BottomRight)
}
