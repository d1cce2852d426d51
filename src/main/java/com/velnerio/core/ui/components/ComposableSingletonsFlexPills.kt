/*
 * Holds one composable lambda that shows a sample set of pill buttons above a row of selectable
 * chips. Every click and select handler is empty. A Column stacks the Row of four FlexPillButton
 * calls over FlexScrollChips, with 8.dp between children and 12.dp padding above and below. The
 * chip list is not remembered, so it is rebuilt each time the lambda recomposes.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$FlexPillsKt` {
  internal val `lambda$172058969`: @Composable () -> Unit = @Composable {
    Column(
      modifier = Modifier.padding(vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Row(
        modifier = Modifier.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // The four buttons show one call with no style argument, Blue, Solid and a disabled one,
        // so each visual variant sits side by side.
        FlexPillButton(
          label = "열기",
          onClick = {},
        )
        FlexPillButton(
          label = "스캔",
          onClick = {},
          style = FlexPillStyle.Blue,
        )
        FlexPillButton(
          label = "시작",
          onClick = {},
          style = FlexPillStyle.Solid,
        )
        FlexPillButton(
          label = "저장",
          onClick = {},
          enabled = false,
        )
      }
      // The first chip's count, 42, equals the sum of the other four (12 + 18 + 9 + 3). Nothing
      // computes it, so changing any category count leaves it out of step.
      val chips = listOf(
        FlexChipOption(label = "전체", count = 42),
        FlexChipOption(
          label = "도도커피",
          count = 12,
          icon = FlexImages.flatCoffee
        ),
        FlexChipOption(
          label = "헤이밥",
          count = 18,
          icon = FlexImages.flatFood
        ),
        FlexChipOption(
          label = "술",
          count = 9,
          icon = FlexImages.flatLiquor
        ),
        FlexChipOption(
          label = "기타",
          count = 3,
          icon = FlexImages.flatEtc
        )
      )
      // selectedIndex = 1 marks the second chip, the one with FlexImages.flatCoffee, so valid
      // values run 0 to 4. Because onSelect ignores its argument, the selection never moves.
      FlexScrollChips(
        chips = chips,
        selectedIndex = 1,
        onSelect = {},
      )
    }
  }
}
