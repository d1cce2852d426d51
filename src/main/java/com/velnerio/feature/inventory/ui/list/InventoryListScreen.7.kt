package com.velnerio.feature.inventory.ui.list

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.RecordSyncState
import com.velnerio.feature.inventory.ui.common.colors
import com.velnerio.feature.inventory.ui.common.weekdayTitle

/**
 * One inventory record row: selection highlight, category tile, title line with badges,
 * items summary and total amount.
 */
@Composable
fun RecordRow(
    record: InventoryRecord,
    selected: Boolean,
    summaryLines: Int,
    onClick: () -> Unit,
    showCategory: Boolean = false,
    isLast: Boolean = false,
    dayContext: Boolean = false,
) {
    // Animates between blue50 and transparent when selected flips.
    val background by animateColorAsState(
        targetValue = if (selected) FlexColors.blue50 else Color.Transparent,
        animationSpec = FlexMotion.stateTween(),
        label = "row-selected",
    )
    // Keyed on itemsText so the single-line summary is rebuilt only when the text changes, not on
    // every selection animation frame.
    val itemsLabel = remember(record.itemsText) {
        ItemsText.singleLine(record.itemsText)
    }
    // isFirst is always false, so a row never takes the top segment shape; only isLast changes the
    // corners. The same shape clips the background and the press feedback so both follow the card
    // edge.
    val rowShape = cardSegmentShape(isFirst = false, isLast = isLast)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { this.selected = selected }
            .background(background, rowShape)
            .flexClickable(
                onClick = onClick,
                shape = rowShape,
                pressedScale = 0.98f,
                pressedShape = FlexShapeTokens.rowPress,
            )
            .heightIn(min = 72.dp)
            .padding(
                start = 20.dp,
                top = 12.dp,
                end = 20.dp,
                bottom = if (isLast) 16.dp else 12.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryTile(record.category)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives this column all leftover width, so the amount column keeps its natural
        // width at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // FlowRow lets the badges wrap below the title on narrow rows.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // 날짜가 없을 때는 날짜 양식 자리에서 경고색으로 즉시 보인다.
                Text(
                    text = if (dayContext) record.category.label else record.date.weekdayTitle(),
                    style = MaterialTheme.typography.titleMedium,
                    color = if (!dayContext && record.date == null) FlexColors.orange600 else FlexColors.grey900,
                    maxLines = 1,
                )
                // In day context the title line already shows the category label, so it is not
                // repeated here.
                if (showCategory && !dayContext) {
                    Text(
                        text = record.category.label,
                        style = MaterialTheme.typography.labelLarge,
                        color = record.category.colors.content,
                        maxLines = 1,
                    )
                }
                if (record.edited) {
                    FlexBadge("수정됨", tone = BannerTone.Info)
                }
                // A null syncState shows no badge; FAILED maps to the Error tone and every other
                // state to Warning.
                record.syncState?.let {
                    FlexBadge(
                        text = it.label,
                        tone = if (it == RecordSyncState.FAILED) {
                            BannerTone.Error
                        } else {
                            BannerTone.Warning
                        },
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            // A blank summary falls back to a placeholder in the lighter grey.
            Text(
                text = itemsLabel.ifBlank { "품목 없음" },
                style = MaterialTheme.typography.bodyMedium,
                color = if (itemsLabel.isBlank()) FlexColors.grey400 else FlexColors.grey600,
                maxLines = summaryLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Tabular digits keep amounts aligned across rows; a null total is drawn in the
            // lighter grey.
            Text(
                text = KoreanFormat.won(record.totalAmount),
                style = MaterialTheme.typography.titleMedium.withTabularNumbers(),
                fontWeight = FontWeight.Bold,
                color = if (record.totalAmount == null) FlexColors.grey400 else FlexColors.grey900,
                maxLines = 1,
            )
            // The item count line is left out when itemCount is zero or less.
            if (record.itemCount > 0) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "${record.itemCount}개 품목",
                    style = MaterialTheme.typography.bodySmall.withTabularNumbers(),
                    color = FlexColors.grey500,
                )
            }
        }
    }
}
