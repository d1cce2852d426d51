package com.velnerio.feature.contract.ui.batch

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.contract.domain.BatchFailureKind
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchStatus
import com.velnerio.feature.contract.domain.ContractDraft
import com.velnerio.feature.contract.domain.ContractField
import com.velnerio.feature.contract.domain.FlagLevel
import com.velnerio.feature.contract.ui.common.ContractReviewBody
import com.velnerio.feature.contract.ui.common.ContractReviewModeState
import com.velnerio.feature.contract.ui.common.ReviewCaptions
import com.velnerio.feature.contract.ui.common.TableHeader

/**
 * Editor for one batch item. A removed item stays visible and editable, but it cannot be analyzed
 * and its primary action restores it instead of moving on. The title counts from item.id + 1, so
 * id 0 of 3 reads "1/3".
 */
@Composable
private fun BatchEditorPane(
  state: ContractReviewModeState,
  item: BatchItem,
  total: Int,
  onPick: () -> Unit,
  ready: Boolean,
  hasImage: Boolean,
  running: Boolean,
  onValueChange: (ContractDraft) -> Unit,
  onRegionChange: (ContractField?) -> Unit,
  onCheckChange: (ContractField, FlagLevel) -> Unit,
  onAnalyze: () -> Unit,
  onNext: () -> Unit,
  onBack: () -> Unit,
  backHidden: Boolean,
  onRemove: () -> Unit,
  onRestore: () -> Unit,
  removed: Boolean,
  controlsEnabled: Boolean,
) {
  // Passing null as navigation when backHidden drops the back action from the top bar.
  Scaffold(
    topBar = {
      FlexTopBar(
        title = "${item.id + 1}/$total 계약서",
        label = item.label,
        navigation = if (backHidden) null else onBack,
        containerColor = FlexColors.grey100,
      ) {
        // Saved items can no longer be removed from the batch.
        if (removed) {
          FlexIconButton(Icons.AutoMirrored.Rounded.Undo, "다시 넣기", onRestore, enabled = controlsEnabled)
        } else if (item.savedId == null) {
          // Removing is offered only for items with no savedId, and both top-bar actions also wait
          // for controlsEnabled.
          FlexIconButton(Icons.Rounded.RemoveCircleOutline, "이 계약서 빼기", onRemove, enabled = controlsEnabled)
        }
      }
    },
    bottomBar = {
      FlexBottomActionBar(color = FlexColors.grey100) {
        // Analysis needs the pane ready, an image, no analysis in progress and the item not
        // removed. The label switches to re-analyze once the item has been analyzed.
        FlexSecondaryButton(
          text = if (item.analyzed) "다시 분석" else "AI로 분석",
          onClick = onAnalyze,
          modifier = Modifier.weight(1f),
          icon = Icons.Rounded.AutoAwesome,
          enabled = ready && hasImage && !running && !removed,
        )
        // Both primary actions depend on ready alone, not on controlsEnabled.
        if (removed) {
          FlexPrimaryButton("다시 넣기", onRestore, Modifier.weight(1.4f), enabled = ready)
        } else {
          FlexPrimaryButton("다음", onNext, Modifier.weight(1.4f), enabled = ready)
        }
      }
    },
  ) { padding ->
    ContractReviewBody(
      mode = state.mode,
      onModeChange = remember(state) { state::changeMode },
      imagePath = item.imagePath,
      imageUnavailable = item.failure?.kind != BatchFailureKind.ImageMissing,
      onPickImage = onPick,
      padding = padding,
      fields = item.draft,
      shownChecks = item.shownChecks,
      analyzeHints = item.hints,
      regions = item.regions,
      analyzeEnabled = ready && hasImage && !running &&
        item.status != BatchStatus.Running,
      onValueChange = onValueChange,
      onRegionChange = onRegionChange,
      onCheckChange = onCheckChange,
      notice = { EditorNotice(item) },
      tableHeader = {
        TableHeader(
          "계약 내용",
          caption = if (removed) "읽는 동안에도 직접 고칠 수 있어요"
          else ReviewCaptions.caption(state.mode, item.shownChecks.isNotEmpty()),
          trailing = { BatchStatusBadge(item) },
        )
      },
      // Only while the item is still being analyzed and nothing has been filled in yet.
      showEmptyHintWhenFocused =
        item.status == BatchStatus.Running && !item.hasValues,
      footnote = { NextAppliesBlock() },
    )
  }
}
