/*
 * Two private design-time previews draw the shared list-card, list-row, card, amount and badge
 * components with fixed sample data on a 360dp-wide background, each wrapped in PreviewSurface.
 * Nothing in this file calls them, and every click handler is an empty lambda, so they hold no
 * state and only exercise the components' layout and styling options.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors

@Preview(name = "List Card", showBackground = true, backgroundColor = 0xFFF2F4F6, widthDp = 360)
@Composable
private fun ListCardPreview() {
    PreviewSurface {
        // The label slot takes a composable, and this AmountText is given an already formatted
        // string, while CardPreview passes a Long amount instead.
        FlexListCard(title = "11월", label = { AmountText("3건 · 330,000원", style = MaterialTheme.typography.labelLarge, color = FlexColors.grey500) }) {
            // Each row gets its title, supporting text, trailing value and badge as parameters and
            // also a content lambda that lays out the same values by hand.
            FlexListRow(
                title = "11월 10일 (화)",
                supporting = "떡볶이 1개, 고르곤졸라피자 2개, 김치만두 1개, 볶음밥 4개",
                trailing = "110,000원",
                badge = "4개 품목",
                content = {
                    Row {
                        // Weight 1f lets the text column take whatever width remains after the
                        // spacer and amount, so the amount keeps its full width; maxLines = 2 caps
                        // how tall a long item list can grow.
                        Column(Modifier.weight(1f)) {
                            Text("11월 10일 (화)", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "떡볶이 1개, 고르곤졸라피자 2개, 김치만두 1개",
                                color = FlexColors.grey600,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 2,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        AmountText("110,000원", style = MaterialTheme.typography.titleMedium)
                    }
                },
                onClick = {},
            )
            // This row sets showChevron but its content draws no chevron itself, unlike the third
            // row, whose content calls ListRowChevron explicitly.
            FlexListRow(
                title = "홍길동",
                supporting = "010-1234-5678 · 인터넷",
                trailing = "1,200,000원",
                badge = "11월 3일",
                showChevron = true,
                content = {
                    Column(Modifier.fillMaxWidth()) {
                        Row {
                            // The weighted name fills the row and pushes the amount to the right
                            // edge.
                            Text("홍길동", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                            AmountText("1,200,000원", style = MaterialTheme.typography.titleMedium)
                        }
                        // The 4dp gap under the name row is smaller than the 6dp gap above the
                        // date line.
                        Spacer(Modifier.height(4.dp))
                        Text("010-1234-5678 · 인터넷", style = MaterialTheme.typography.bodyMedium, color = FlexColors.grey600)
                        Spacer(Modifier.height(6.dp))
                        Text("11월 3일", style = MaterialTheme.typography.labelLarge, color = FlexColors.blue500)
                    }
                },
                onClick = {},
            )
            // This row omits trailing and badge, showing the row with only a title, supporting
            // text and chevron.
            FlexListRow(
                title = "계약서",
                supporting = "2건",
                showChevron = true,
                content = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("계약서", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        ListRowChevron()
                    }
                },
                onClick = {},
            )
        }
        // A plain FlexCard placed after the list card lets both be compared in one frame.
        FlexCard(modifier = Modifier.fillMaxWidth()) {
            Text("계약서", style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Preview(name = "Card", showBackground = true, backgroundColor = 0xFFF2F4F6, widthDp = 360)
@Composable
private fun CardPreview() {
    PreviewSurface {
        FlexCard(modifier = Modifier.fillMaxWidth()) {
            Row {
                Column(Modifier.weight(1f)) {
                    Text("11월 10일 (화)", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "떡볶이 1개, 고르곤졸라피자 2개, 김치만두 1개",
                        color = FlexColors.grey600,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Passing 110000L rather than a string exercises AmountText with a raw number.
                AmountText(110000L, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(12.dp))
            // spacedBy puts 6dp between badges without a spacer after the last.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The three badges cover an icon, a named tone, and explicit container and content
                // colors.
                FlexBadge(text = "AI 분석", icon = Icons.Rounded.AutoAwesome)
                FlexBadge(text = "수정됨", tone = BannerTone.Warning)
                FlexBadge(text = "1순위", containerColor = FlexColors.blue500, contentColor = FlexColors.white)
            }
        }
    }
}
