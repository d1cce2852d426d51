package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.CountUpText
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.MonthSection
import java.time.LocalDate

val RowTextInset = 78.dp

private fun LazyListScope.monthSections(
    sections: List<MonthSection>,
    today: LocalDate,
    selectedId: Long?,
    isMobile: Boolean,
    showCategory: Boolean,
    onOpen: (Long) -> Unit,
) {
    // Running position across headers and records, used to stagger the appear animation.
    var index = 1
    sections.forEachIndexed { sectionIndex, section ->
        val headerIndex = index
        // The header is the top segment of the month card. Records continue it, and only the last
        // record closes it. A section with no records leaves the card open at the bottom.
        item(key = section.key, contentType = "month-header") {
            MonthHeader(
                section = section,
                today = today,
                modifier = Modifier
                    .padding(top = if (sectionIndex == 0) 0.dp else FlexV3.cardGap)
                    .appearAnimation(index = headerIndex, key = section.key),
            )
        }
        // The header takes a slot, so the stagger follows screen order. With sections of 2 and 1
        // records, the indices are header 1, records 2 and 3, header 4, record 5.
        index += 1
        section.records.forEachIndexed { recordIndex, record ->
            val itemIndex = index
            val isLast = recordIndex == section.records.lastIndex
            item(key = record.id, contentType = "record") {
                // 같은 달 레코드는 세로로 이어 붙여 하나의 카드로 읽히게 한다. 달 묶음의 끝만 둥글게 한다.
                Column(
                    modifier = Modifier
                        .appearAnimation(index = itemIndex, key = "record-${record.id}")
                        .background(FlexColors.white, cardSegmentShape(isFirst = false, isLast = isLast)),
                ) {
                    // 행 사이 구분선
                    if (recordIndex > 0) {
                        Hairline(start = RowTextInset, horizontal = 20.dp)
                    }
                    // A null selectedId never matches, so no row is selected.
                    RecordRow(
                        record = record,
                        selected = selectedId != null && record.id == selectedId,
                        rank = if (isMobile) 1 else 2,
                        onClick = { onOpen(record.id) },
                        showCategory = showCategory,
                        isLast = isLast,
                    )
                }
            }
            index += 1
        }
    }
}

@Composable
private fun MonthHeader(
    section: MonthSection,
    today: LocalDate,
    modifier: Modifier = Modifier,
) {
    // Months in the current year show only the month number. Other years fall back to
    // section.title.
    val inYear = section.month.year == today.year
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(FlexColors.white, cardSegmentShape(isFirst = true, isLast = false))
            .semantics(mergeDescendants = true) {}
            .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (inYear) "${section.month.monthValue}월" else section.title,
            style = FlexV3.cardLabel,
            color = FlexColors.grey600,
            modifier = Modifier.weight(1f),
        )
        // The count ends with the " · " separator, so it reads straight into the amount that
        // follows.
        CountUpText(
            value = section.totals.count,
            format = { "${it}건 · " },
            style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
            color = FlexColors.grey500,
        )
        CountUpText(
            value = section.totals.totalAmount,
            format = { KoreanFormat.won(it) },
            style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
            color = FlexColors.grey500,
        )
    }
}
