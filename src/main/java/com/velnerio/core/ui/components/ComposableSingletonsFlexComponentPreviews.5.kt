/*
 * Holds preview content for the Flex UI components as reusable composable lambda values. These are
 * a full-screen loading overlay over a background surface, a column of badges, skeleton
 * placeholders and snackbars, and an empty-state panel. The two ColumnScope lambdas can only be
 * invoked inside a Column, since one uses Modifier.weight from that scope. The private background
 * lambda is shared into the overlay preview rather than rebuilt there.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFlexComponentPreviewsKt {
  // Surface content drawn behind the loading overlay preview.
  private val lambda886271325: @Composable () -> Unit = { lambda886271325Content() }

  val lambda770053860: @Composable () -> Unit = {
    Box(modifier = Modifier.fillMaxSize()) {
      // The Surface is emitted before LoadingOverlay inside the same Box, so the overlay is drawn
      // on top of the background content.
      Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content =
          lambda886271325)
      LoadingOverlay(visible = true, title = "AI가 서류를 읽고 있어요", subtitle = "날짜 · 금액 · 품목을 찾는 중이에요", onCancel =
          {})
    }
  }

  val lambda588546158: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      SuccessCheck(size = 56.dp, animate = false)
      Spacer(modifier = Modifier.width(16.dp))
      Icon3D(asset = FlexImages.flatScan, size = 56.dp)
      Spacer(modifier = Modifier.width(16.dp))
      CountBadge(count = 3)
    }
    SectionCaption(title = "불러오는 중")
    Row(verticalAlignment = Alignment.CenterVertically) {
      SkeletonBlock(width = 44.dp, height = 44.dp, cornerRadius = 14.dp)
      Spacer(modifier = Modifier.width(14.dp))
      // weight(1f) gives the text skeletons whatever row width remains after the 44dp block and
      // the 14dp spacer.
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SkeletonBlock(width = 140.dp, height = 17.dp)
        SkeletonBlock(height = 14.dp)
      }
    }
    FlexSnackbar(PreviewSnackbarData("저장했어요", BannerTone.Success))
    FlexSnackbar(PreviewSnackbarData("기록을 삭제했어요", null, "되돌리기"))
  }

  @JvmField
  val lambda1909135245: @Composable ColumnScope.() -> Unit = {
    EmptyState(title = "아직 입고 기록이 없어요", description = "거래명세서를 스캔하면 AI가 날짜와 금액, 품목을 정리해 드려요.", actionLabel =
        "재고 추가", actionIcon = Icons.Rounded.Add, onAction = {}, art = FlexImages.flatInventory)
  }
}
