/*
 * Renders a bottom sheet that reports how much app-private storage is in use and lets the user ask
 * for a recalculation. StorageSheet chooses one of three bodies from the StorageUi state: the
 * breakdown when a report exists, an error banner after a failure, or skeleton placeholders
 * otherwise. StorageBreakdown turns the report's categories, plus one database entry, into
 * UsageSegment rows and shows the total above them. It hands the segments that have bytes to
 * UsageBar, which draws proportional coloured slices and animates its width once when it first
 * appears.
 */
package com.velnerio.feature.settings.general

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexButtonSize
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.components.CountUpText
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.settings.common.SettingsFormat
import com.velnerio.feature.settings.common.StatusDot

// 카테고리 순서대로 쓰는 막대 색상. 넘치는 항목은 회색으로 표시한다.
private val SegmentPalette = listOf(
    FlexColors.blue500,
    FlexColors.purple500,
    FlexColors.green500,
    FlexColors.orange500,
)

/**
 * The confirm button and the export banner appear in every state. Only the body above them changes
 * with storage.
 */
@Composable
fun StorageSheet(
    storage: StorageUi,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "저장 공간",
        subtitle = "이 휴대폰의 앱 전용 공간에 저장된 크기예요",
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
        ) {
            val report = storage.report
            // A report takes priority over the failed and refreshing flags, so an existing
            // breakdown stays visible during a recalculation. With a report and refreshing true,
            // the breakdown is shown and the button shows its loading state.
            if (report != null) {
                StorageBreakdown(report)
            } else if (storage.failed && !storage.refreshing) {
                // This banner appears only when there is no report, the last run failed, and no
                // refresh is running. As soon as a refresh starts, the skeleton replaces it.
                InfoBanner(
                    text = "잠시 후 다시 계산해 주세요.",
                    tone = BannerTone.Error,
                    title = "저장 공간을 계산하지 못했어요",
                )
            } else {
                // The placeholders follow the breakdown's layout: a wide block for the total, a
                // thin block for the bar, and three rows.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SkeletonBlock(width = 140.dp, height = 36.dp)
                    SkeletonBlock(height = 12.dp, radius = 6.dp)
                    repeat(3) {
                        SkeletonBlock(height = 18.dp)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            InfoBanner(
                text = "스캔 원본은 화질 그대로 보관되고 다른 앱에서는 볼 수 없어요. 앱을 지우면 함께 삭제되니 각 기능의 내보내기(엑셀·PDF)로 따로 보관해 주세요.",
                tone = BannerTone.Info,
                title = "중요한 자료는 내보내기로 보관해요",
            )
            Spacer(Modifier.height(20.dp))

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Dismissal goes through the sheet scope's hideThen rather than calling onDismiss
                // directly.
                FlexPrimaryButton(
                    "확인",
                    onClick = { this@FlexBottomSheet.hideThen(onDismiss) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // While storage.refreshing is true the button is disabled, so taps are ignored
                // until the caller clears that flag.
                FlexSecondaryButton(
                    "다시 계산",
                    onClick = onRefresh,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Refresh,
                    enabled = !storage.refreshing,
                    loading = storage.refreshing,
                    size = FlexButtonSize.Large,
                )
            }
        }
    }
}

@Composable
private fun StorageBreakdown(report: StorageReport) {
    // There is one segment per category in report order, then the database entry, so the count is
    // categories.size + 1. Indices 0 to 3 take the palette colours and later ones fall back to
    // grey400. With five categories, the fifth category and the database entry are both grey.
    val segments = buildList {
        report.categories.forEachIndexed { index, category ->
            add(UsageSegment(
                label = category.label,
                detail = "${SettingsFormat.count(category.originalFiles)} · ${SettingsFormat.bytes(category.bytes)}",
                bytes = category.bytes,
                color = SegmentPalette.getOrElse(index) { FlexColors.grey400 },
            ))
        }
        add(UsageSegment(
            label = "기록 데이터",
            detail = SettingsFormat.bytes(report.databaseBytes),
            bytes = report.databaseBytes,
            color = FlexColors.grey400,
        ))
    }

    CountUpText(
        SettingsFormat.bytes(report.totalBytes),
        style = MaterialTheme.typography.displayLarge.withTabularNumbers(),
        color = FlexColors.grey900,
    )
    // The suffix is added only when cleanFiles is above zero.
    val summary = storageSubtitle(report) +
        if (report.cleanFiles > 0) " · 보정본 포함" else ""
    Text(
        summary,
        style = MaterialTheme.typography.bodyMedium,
        color = FlexColors.grey600,
    )

    Spacer(Modifier.height(18.dp))
    // When the total is zero the bar and its spacer are skipped, but the rows below are still
    // listed.
    if (report.totalBytes > 0L) {
        // Segments with zero bytes are dropped from the bar only. They still appear in the list
        // under it.
        UsageBar(segments.filter { it.bytes > 0L }, report.totalBytes)
        Spacer(Modifier.height(18.dp))
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        segments.forEach { segment ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusDot(color = segment.color, size = 10.dp)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the label the leftover width and ellipsizes it, so the size
                // text on the right is never cut.
                Text(
                    segment.label,
                    style = MaterialTheme.typography.bodyLarge,
                    color = FlexColors.grey800,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    segment.detail,
                    style = MaterialTheme.typography.bodyLarge.withTabularNumbers(),
                    fontWeight = FontWeight.SemiBold,
                    color = FlexColors.grey900,
                )
            }
        }
    }
}

/** 항목별 용량 비율을 보여 주는 가로 막대. */
@Composable
private fun UsageBar(segments: List<UsageSegment>, total: Long) {
    // This check also keeps the division below from dividing by zero.
    if (segments.isEmpty() || total <= 0L) return

    val reducedMotion = rememberReducedMotion()
    // The starting value is fixed at first composition. With reduced motion it starts at 1f, so
    // animateTo has nothing to animate.
    val reveal = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // The Unit key runs the reveal once each time the bar enters composition. It does not run
    // again when segments change.
    LaunchedEffect(Unit) {
        reveal.animateTo(1f, tween(600, easing = FlexMotion.easeOut))
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(12.dp)
            .clip(FlexShapeTokens.pill)
            .background(FlexColors.grey100)
            .semantics {
                // The bar has no text of its own, so screen readers get each label with its
                // formatted size, joined by commas.
                contentDescription = segments.joinToString(", ") { "${it.label} ${SettingsFormat.bytes(it.bytes)}" }
            },
    ) {
        // The fraction is kept between 0.001 and 1. The 2.dp gaps show the grey100 track between
        // slices.
        Row(
            modifier = Modifier
                .fillMaxWidth(reveal.value.coerceIn(0.001f, 1f))
                .fillMaxHeight()
                .clip(FlexShapeTokens.pill),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Row shares space by each weight over the sum of all weights, so dividing by total
            // only sets the scale. The 0.015 floor keeps small slices visible. For example, 1,000
            // of 1,000,000 bytes gives 0.001, which is raised to 0.015.
            segments.forEach { segment ->
                val weight = (segment.bytes.toDouble() / total.toDouble())
                    .toFloat()
                    .coerceIn(0.015f, 1f)
                Box(
                    modifier = Modifier
                        .weight(weight)
                        .fillMaxHeight()
                        .background(segment.color),
                )
            }
        }
    }
}
