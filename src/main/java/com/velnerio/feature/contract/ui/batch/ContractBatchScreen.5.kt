package com.velnerio.feature.contract.ui.batch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchStatus
import com.velnerio.feature.contract.ui.common.cardSegment

/* 작업 한 줄: 썸네일 + 제목·부제 + 상태 배지. 선택된 줄은 배경으로 강조한다. */
@Composable
private fun BatchItemRow(
    item: BatchItem,
    selected: Boolean,
    isLast: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Skipped items get a dimmed thumbnail and title. The subtitle colour depends only on
    // isProblem.
    val stale = item.status == BatchStatus.Skipped
    Column(
        modifier = modifier
            .fillMaxWidth()
            .cardSegment(false, isLast)
            .then(if (selected) Modifier.background(FlexColors.Blue50) else Modifier)
            .flexClickable(onClick, pressedScale = 0.98f, onClickLabel = "열기", shape = FlexShapeTokens.RowPress),
    ) {
        // The divider is indented past the thumbnail. Change this indent together with the row's
        // 20.dp start padding and the 14.dp gap after the thumbnail.
        if (showDivider) Hairline(startIndent = 82.dp, endIndent = 20.dp)
        // 마지막 줄은 카드 아래 여백을 조금 더 둔다.
        BatchItemRowContent(item, stale, if (isLast) 18.dp else 12.dp)
    }
}

@Composable
private fun BatchItemRowContent(
    item: BatchItem,
    skipped: Boolean,
    bottomPadding: Dp,
) {
    // The top padding stays at 12.dp. Only the bottom padding changes, and only for the last row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 16.dp, top = 12.dp, bottom = bottomPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BatchThumbnail(item.imagePath, skipped)
        Spacer(Modifier.width(14.dp))
        // The text column takes all width left after the thumbnail and badge. Long titles and
        // subtitles are cut with an ellipsis instead of pushing the badge off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                BatchRowText.title(item),
                style = MaterialTheme.typography.titleMedium,
                // 건너뛴 항목은 흐린 색으로 표시한다.
                color = if (skipped) FlexColors.Grey400 else FlexColors.Grey900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Tabular numbers keep every digit the same width, so numbers line up from row to row.
            Text(
                BatchRowText.subtitle(item),
                style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
                color = if (BatchRowText.isProblem(item)) FlexColors.Red500 else FlexColors.Grey600,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        BatchStatusBadge(item)
    }
}
