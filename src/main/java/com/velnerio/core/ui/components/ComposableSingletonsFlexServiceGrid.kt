/*
 * Two composable lambdas together render a titled group card that holds a grid of seven service
 * shortcuts. lambda$_1978815145 builds the FlexGroupCard and passes lambda$_507605141 as its
 * ColumnScope content, so the grid is drawn inside the card. The second lambda builds the item
 * list and hands it to FlexServiceGrid with a click handler that does nothing.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexV3

internal object `ComposableSingletons$FlexServiceGridKt` {
  internal val `lambda$_1978815145`: @Composable () -> Unit = @Composable {
    FlexGroupCard(
      modifier = Modifier.padding(12.dp),
      title = "빠른 실행",
      titleStyle = FlexGroupTitleStyle.Bold,
      contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 16.dp),
      content = `ComposableSingletons$FlexServiceGridKt`.`lambda$_507605141`
    )
  }

  internal val `lambda$_507605141`: @Composable ColumnScope.() -> Unit = @Composable {
    // Each item has a distinct id. Blue containers appear twice (scan-ct, cal) and Green twice
    // (grip, export), while price takes FlexV3.tintPink instead of a PastelTone.
    val items = listOf(
      FlexServiceItem(
        id = "scan-inv",
        label = "재고 추가",
        icon = FlexImages.flatInventory,
        iconColor = PastelTone.Orange.container
      ),
      FlexServiceItem(
        id = "scan-ct",
        label = "계약서 스캔",
        icon = FlexImages.flatScan,
        iconColor = PastelTone.Blue.container
      ),
      FlexServiceItem(
        id = "grip",
        label = "그립 추천",
        icon = FlexImages.flatGrip,
        iconColor = PastelTone.Green.container
      ),
      FlexServiceItem(
        id = "price",
        label = "가격표",
        icon = FlexImages.flatPrice,
        iconColor = FlexV3.tintPink
      ),
      FlexServiceItem(
        id = "cal",
        label = "달력",
        icon = FlexImages.flatCalendar,
        iconColor = PastelTone.Blue.container
      ),
      FlexServiceItem(
        id = "member",
        label = "회원",
        icon = FlexImages.flatMember,
        iconColor = PastelTone.Purple.container,
        badge = "N"
      ),
      FlexServiceItem(
        id = "export",
        label = "내보내기",
        icon = FlexImages.flatExport,
        iconColor = PastelTone.Green.container
      )
    )
    // onItemClick ignores the item it receives, so no tile leads anywhere.
    FlexServiceGrid(
      items = items,
      onItemClick = {},
    )
  }
}
