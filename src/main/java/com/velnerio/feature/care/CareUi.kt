/*
 * Compose building blocks for care notes: a trend sparkline, a horizontal strip of media
 * thumbnails, one note card for the pro and one for the member, and a small status pill. Both
 * cards take their title from CareLogic.noteTitle and show the three note texts through NoteLines
 * and LabeledLine, which drop blank fields. Both pass media to MediaStrip, which asks the caller's
 * loadFile for the "thumb" variant when the item has one and "original" otherwise. Nothing here
 * holds state, so every view depends only on its parameters.
 */
package com.velnerio.feature.care

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexMediaThumb
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3

import java.io.File

/** 공용 스파크라인 — 수치 추이를 그린다. */
@Composable
fun Sparkline(
    points: List<Float>,
    description: String,
    modifier: Modifier = Modifier,
    color: Color = FlexColors.blue500,
    width: Dp = 96.dp,
    height: Dp = 36.dp,
) {
    Canvas(
        modifier
            .size(width, height)
            .semantics { contentDescription = description },
    ) {
        // With no points nothing is drawn, but the canvas still takes its full size and keeps its
        // content description.
        if (points.isEmpty()) return@Canvas
        // A 4dp inset on every side keeps the 3.5dp end dot inside the canvas even when the last
        // value sits on an edge.
        val pad = 4.dp.toPx()
        val innerW = size.width - pad * 2
        val innerH = size.height - pad * 2
        // Spaces the indices evenly across the inner width. For example, 3 points on the default
        // 96dp width give x = 4, 48 and 92dp. A single point is centered instead, which also
        // avoids dividing by zero.
        fun px(i: Int) =
            if (points.size == 1) size.width / 2f
            else pad + innerW * i / (points.size - 1)
        // Values are expected to lie between 0 and 1: 1 maps to the top inset and 0 to the bottom.
        // On the default 36dp height, 0.5 lands at 4 + 28 × 0.5 = 18dp. Values outside that range
        // are drawn beyond the inset.
        fun py(v: Float) = pad + innerH * (1f - v)
        // A line needs at least two points, so a single value is shown only by the dot below.
        if (points.size > 1) {
            val path = Path()
            points.forEachIndexed { i, v ->
                if (i == 0) path.moveTo(px(i), py(v)) else path.lineTo(px(i), py(v))
            }
            drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // The dot marks the most recent value, and it is drawn whether or not a line was drawn.
        drawCircle(color, 3.5.dp.toPx(), Offset(px(points.lastIndex), py(points.last())))
    }
}

/** 가로로 스크롤되는 썸네일 행 — 공용. */
@Composable
fun MediaStrip(
    media: List<MediaRef>,
    loadFile: suspend (id: String, variant: String) -> File?,
    onOpen: (MediaRef) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list emits nothing, so the card's spacing gets no empty slot.
    if (media.isEmpty()) return
    LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by media id, so ids must be unique within one strip.
        items(media, key = { it.id }) { m ->
            FlexMediaThumb(
                mediaKey = m.id,
                isVideo = m.kind == "video",
                durationMs = m.durationMs,
                loadFile = { loadFile(m.id, if (m.hasThumb) "thumb" else "original") },
                size = 88.dp,
                onClick = { onOpen(m) },
            )
        }
    }
}

/** PRO 노트 카드 — 공개 상태·내용·사진/영상을 한눈에. */
@Composable
fun ProNoteCard(
    note: ProNote,
    loadFile: suspend (id: String, variant: String) -> File?,
    onOpenMedia: (MediaRef) -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = FlexV3.cardPadding, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                CareLogic.noteTitle(note.lessonDate),
                color = FlexColors.grey900,
                style = FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f),
            )
            // The badge text and tone follow note.visible, showing whether the member can see this
            // note.
            FlexBadge(
                if (note.visible) "회원에게 보여요" else "나만 봐요",
                tone = if (note.visible) BannerTone.Success else BannerTone.Warning,
            )
        }
        NoteLines(note.practiced, note.comments, note.homework)
        // The private memo appears only on the pro's card and only when it is non-blank.
        if (note.privateMemo.isNotBlank()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FlexColors.orange50, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    "프로 메모 · 나만 봐요",
                    color = FlexColors.orange600,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    note.privateMemo,
                    color = FlexColors.grey800,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        MediaStrip(note.media, loadFile, onOpenMedia)
        // Because padding comes after flexClickable in the chain, the vertical padding lies inside
        // the clickable bounds.
        Text(
            "고치기",
            color = FlexColors.blue600,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.flexClickable(onClick = onEdit).padding(vertical = 6.dp),
        )
    }
}

/** 회원이 보는 PRO 노트 카드. */
@Composable
fun MemberNoteCard(
    note: NoteForMember,
    loadFile: suspend (id: String, variant: String) -> File?,
    onOpenMedia: (MediaRef) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = FlexV3.cardPadding, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            CareLogic.noteTitle(note.lessonDate),
            color = FlexColors.grey900,
            style = FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold),
        )
        // If proName is blank, the line is left out rather than showing a bare suffix.
        if (note.proName.isNotBlank()) {
            Text(
                "${note.proName} 프로",
                color = FlexColors.grey500,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        NoteLines(note.practiced, note.comments, note.homework)
        MediaStrip(note.media, loadFile, onOpenMedia)
    }
}

/**
 * The three lines are emitted straight into the caller's Column in a fixed order, so they share
 * its 6dp spacing.
 */
@Composable
private fun NoteLines(practiced: String, comments: String, homework: String) {
    LabeledLine("오늘 연습한 것", practiced)
    LabeledLine("자세·스윙 코멘트", comments)
    LabeledLine("다음 숙제", homework)
}

@Composable
private fun LabeledLine(label: String, text: String) {
    // A blank field hides its label as well, so empty sections leave no heading behind.
    if (text.isBlank()) return
    Column {
        Text(label, color = FlexColors.grey500, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(1.dp))
        Text(text, color = FlexColors.grey900, style = MaterialTheme.typography.bodyLarge)
    }
}

/** 공용 작은 상태 배지(미시작·연습중·완성 등). */
@Composable
fun SkillStatusPill(status: String, label: String) {
    // Only "done" and "practice" get their own colors. Any other status string, including unknown
    // ones, falls back to grey.
    val (bg, fg) = when (status) {
        "done" -> FlexColors.green50 to FlexColors.green600
        "practice" -> FlexColors.blue50 to FlexColors.blue600
        else -> FlexColors.grey100 to FlexColors.grey600
    }
    Text(
        label,
        modifier = Modifier
            .background(bg, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = fg,
        style = MaterialTheme.typography.labelLarge,
    )
}
