/*
 * Emits its parts straight into the caller's column, so their vertical order and spacing come from
 * that column, and every click handler here is an empty lambda.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Monthly receiving summary: header with an "all" action, two stat tiles and a card.
@Composable
private fun ColumnScope.monthlyReceivingContent() {
    SectionHeader(
        title = "이번 달 입고",
        caption = "2026년 11월",
        trailing = { allButtonContent() }
    )
    // The 12dp gap goes only between the two tiles, and weight(1f) on each splits the remaining
    // width equally; weight is available only because the tiles sit inside this Row's scope.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        StatTile(
            "입고 건수",
            "12건",
            Modifier.weight(1f),
            Icons.AutoMirrored.Rounded.ReceiptLong
        )
        // The fifth positional argument is a comparison note; the first tile omits it and relies
        // on the parameter's default.
        StatTile(
            "총 금액",
            "12,340,000원",
            Modifier.weight(1f),
            Icons.Rounded.Payments,
            "지난 달보다 8% 많아요"
        )
    }
    FlexCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = {}
    ) {
        flexCardContent()
    }
}

/**
 * Supplies the text button placed in the SectionHeader's trailing slot above.
 */
@Composable
private fun allButtonContent() {
    FlexTextButton(text = "전체 보기", onClick = {})
}
