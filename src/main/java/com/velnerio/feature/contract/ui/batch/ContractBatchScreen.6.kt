/*
 * Renders the per-item parts of a batch contract review: a status badge that maps each BatchItem
 * status to a label and tone, a dimmable thumbnail tile, and an editor pane for a single item. The
 * pane works out pending and skipped flags from the item's status. Those flags choose the top-bar
 * action, the bottom-bar variant, and whether the body shows a skipped notice or the review host.
 * The pane holds no state of its own, and every user action leaves through a callback.
 */
package com.velnerio.feature.contract.ui.batch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.NormRect
import com.velnerio.core.scan.CroppedRegionImage
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.BottomActionLayout
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexType
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchStatus
import com.velnerio.feature.contract.ui.common.ContractReviewModeState
import com.velnerio.feature.contract.ui.common.FlexContractReviewHost

/**
 * One shape is shared by clip and border, so the outline follows the clipped corners exactly.
 */
private val ThumbnailShape = RoundedCornerShape(12.dp)

/**
 * Done and Failed each split further: Done with an empty shownChecks gets a success badge,
 * otherwise a warning badge carrying the count (two checks give "확인 2"); Failed uses an info tone
 * instead of error when the item already hasValues.
 */
@Composable
private fun BatchStatusBadge(item: BatchItem) {
    when (item.status) {
        BatchStatus.Queued -> FlexBadge(label = "대기", tone = BannerTone.Info)
        // A running item shows its current stage label rather than a fixed word, so the badge
        // changes as the stage advances.
        BatchStatus.Running -> FlexBadge(label = item.stage.label, tone = BannerTone.Info)
        BatchStatus.Done -> if (item.shownChecks.isEmpty()) {
            FlexBadge(label = "완료", tone = BannerTone.Success)
        } else {
            FlexBadge(label = "확인 ${item.shownChecks.size}", tone = BannerTone.Warning)
        }
        BatchStatus.Failed -> FlexBadge(
            label = if (item.hasValues) "직접 입력" else "실패",
            tone = if (item.hasValues) BannerTone.Info else BannerTone.Error,
        )
        BatchStatus.Skipped -> FlexBadge(label = "뺌", tone = BannerTone.Info)
    }
}

/**
 * Draws a fixed 48×64 dp tile with a 3 dp inset around the image; dim lays a translucent white
 * wash over it.
 */
@Composable
private fun BatchThumbnail(imagePath: String, dim: Boolean) {
    Box(
        modifier = Modifier
            .size(48.dp, 64.dp)
            .clip(ThumbnailShape)
            .background(FlexColors.grey100)
            .border(1.dp, FlexColors.grey200, ThumbnailShape)
            .padding(3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A null region shows the whole image rather than a crop. The placeholder colour matches
        // the tile background, and loading is hidden, so an image that has not yet loaded leaves a
        // plain grey tile.
        CroppedRegionImage(
            imagePath = imagePath,
            region = null,
            modifier = Modifier.fillMaxSize(),
            contentDescription = null,
            targetWidth = 58.dp,
            targetHeight = 58.dp,
            shape = RoundedCornerShape(8.dp),
            placeholderColor = FlexColors.grey100,
            showLoading = false,
        )
        // The wash is declared after the image inside the Box, so it draws on top; at 0.6 alpha
        // the image stays faintly visible.
        if (dim) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(FlexColors.white.copy(alpha = 0.6f)),
            )
        }
    }
}

/**
 * Editor for one item. twoPane only controls the back button, enabled gates every action button,
 * editable is passed to the host as canEditValues, and a null onNext removes any button that moves
 * on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BatchEditorPane(
    item: BatchItem,
    total: Int,
    twoPane: Boolean,
    enabled: Boolean,
    editable: Boolean,
    onBack: () -> Unit,
    onEditField: (ContractField) -> Unit,
    onConfirmField: (ContractField) -> Unit,
    onRegionChange: (ContractField, NormRect) -> Unit,
    reviewMode: ContractReviewModeState,
    onRetry: () -> Unit,
    onSkip: () -> Unit,
    onInclude: () -> Unit,
    onNext: (() -> Unit)?,
    onOpenViewer: () -> Unit,
) {
    // Both Queued and Running count as pending: the host receives this flag, and it keeps the
    // retry button visible but disabled.
    val isPending = item.status == BatchStatus.Queued || item.status == BatchStatus.Running
    val isSkipped = item.status == BatchStatus.Skipped
    // Title is one-based: index 0 of total 5 reads "1 / 5".
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "${item.index + 1} / $total",
                        color = FlexColors.grey900,
                        style = FlexType.h3,
                    )
                },
                navigationIcon = {
                    if (!twoPane) {
                        // The back button appears only when twoPane is false.
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                                contentDescription = "뒤로",
                                tint = FlexColors.grey700,
                            )
                        }
                    }
                },
                actions = {
                    if (isSkipped) {
                        // The top-bar action toggles: a skipped item offers include, and any other
                        // status offers skip.
                        IconButton(onClick = onInclude, enabled = enabled) {
                            Icon(
                                imageVector = Icons.Outlined.Refresh,
                                contentDescription = "포함",
                                tint = FlexColors.grey700,
                            )
                        }
                    } else {
                        IconButton(onClick = onSkip, enabled = enabled) {
                            Icon(
                                imageVector = Icons.Outlined.DeleteOutline,
                                contentDescription = "빼기",
                                tint = FlexColors.grey700,
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = FlexColors.white),
            )
        },
        bottomBar = {
            when {
                // The first matching branch wins, so order matters. A Failed item with a next
                // callback gets retry plus a secondary button wired to onNext.
                item.status == BatchStatus.Failed && onNext != null -> BottomActionLayout(
                    primaryLabel = "이 상가만 다시 인식",
                    onPrimaryClick = onRetry,
                    primaryEnabled = enabled,
                    secondaryLabel = "건너뛰기",
                    onSecondaryClick = onNext,
                    secondaryEnabled = enabled,
                )
                // Reached by Failed without onNext, or by Queued/Running. Retry is enabled only
                // for Failed, so a pending item shows a disabled retry.
                item.status == BatchStatus.Failed || isPending -> BottomActionLayout(
                    primaryLabel = "이 상가만 다시 인식",
                    onPrimaryClick = onRetry,
                    primaryEnabled = enabled && item.status == BatchStatus.Failed,
                )
                // A skipped item repeats the top bar's include action here as the primary button.
                isSkipped -> BottomActionLayout(
                    primaryLabel = "포함",
                    onPrimaryClick = onInclude,
                    primaryEnabled = enabled,
                )
                // Only a Done item reaches this branch. If onNext is null, no branch matches and
                // the bottom bar stays empty.
                onNext != null -> BottomActionLayout(
                    primaryLabel = "다음 상가",
                    onPrimaryClick = onNext,
                    primaryEnabled = enabled,
                )
            }
        },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { padding ->
        if (isSkipped) {
            // For a skipped item, a centred notice replaces the review host, so none of its fields
            // can be edited or confirmed.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "이 상가는 뺐어요 · 조건을 다시 잡으면 복원돼요",
                    color = FlexColors.grey700,
                    style = FlexType.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // The host always gets twoPane = false, whatever this pane's own twoPane is. The field
            // edit, confirm and region callbacks pass through unchanged, with the item's state, ai
            // and image.
            FlexContractReviewHost(
                reviewMode = reviewMode,
                state = item.state,
                ai = item.ai,
                imagePath = item.imagePath,
                modifier = Modifier.padding(padding),
                canEditValues = editable,
                isPending = isPending,
                twoPane = false,
                contentPadding = BatchEditorListPadding,
                onOpenViewer = onOpenViewer,
                onEditInterpretedValue = onEditField,
                onConfirmValue = onConfirmField,
                onReselectRegion = onRegionChange,
            )
        }
    }
}
