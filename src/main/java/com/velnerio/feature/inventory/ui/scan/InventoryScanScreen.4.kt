package com.velnerio.feature.inventory.ui.scan

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.theme.FlexColors

/**
 * Plain-icon row with a chevron, used to pick an import source.
 */
@Composable
private fun SourceRow(title: String, subtitle: String, icon3d: Int, onClick: () -> Unit) {
    FlexMenuRow(
        title = title,
        subtitle = subtitle,
        icon3d = icon3d,
        showChevron = true,
        iconStyle = FlexRowIconStyle.Plain,
        modifier = Modifier.padding(horizontal = 4.dp),
        onClick = onClick,
    )
}

/**
 * Shared white shell for the import steps. Back is announced as cancelling the import.
 */
@Composable
private fun FlowStage(
    onBack: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            FlexTopBar(
                title = "재고 추가",
                onBack = onBack,
                backDescription = "가져오기 취소",
                containerColor = FlexColors.white,
            )
        },
        containerColor = FlexColors.white,
        contentWindowInsets = FlexWindowInsets.systemBars,
        content = content,
    )
}

/**
 * Review step for a scanned batch. Photo adding is blocked while saving is locked.
 */
@Composable
private fun BatchStage(
    state: ScanUiState,
    batch: ScanBatch,
    aiState: AiAccountState,
    snackbar: SnackbarHostState,
    viewModel: InventoryScanViewModel,
    onBack: () -> Unit,
    onMore: () -> Unit,
    onOpenViewer: (mediaId: String, mimeType: String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    // Composition locals can only be read here in the composable scope, so the direction is
    // captured once and passed down to the content builder.
    val direction = LocalLayoutDirection.current
    // Only savable rows count toward the save label and whether saving is enabled.
    val rows = batch.savable
    Scaffold(
        topBar = {
            FlexTopBar(
                title = "입고 내용 확인",
                onBack = onBack,
                containerColor = FlexColors.grey100,
                actions = {
                    FlexIconButton(
                        icon = Icons.Rounded.MoreHoriz,
                        contentDescription = "더 보기",
                        onClick = onMore,
                    )
                },
            )
        },
        bottomBar = {
            FlexBottomActionBar(containerColor = FlexColors.grey100) {
                // Keyed on the view model so the button gets the same callback on every
                // recomposition instead of a new method reference each time.
                val addPhoto = remember(viewModel) { viewModel::addPhotoReference }
                FlexSecondaryButton(
                    text = "사진 추가",
                    onClick = addPhoto,
                    modifier = Modifier.weight(0.4f),
                    icon = Icons.Rounded.AddPhotoAlternate,
                    enabled = !state.saveLocked,
                    containerColor = FlexColors.white,
                )
                // Same as addPhoto: one stable lambda per view model instance.
                val save = remember(viewModel) { { viewModel.save() } }
                // The label shows the count only when there are savable rows. With none the button
                // is disabled, so it reads just "모두 저장".
                FlexPrimaryButton(
                    text = if (rows.size > 0) "모두 저장 (" + rows.size + "건)" else "모두 저장",
                    onClick = save,
                    modifier = Modifier.weight(0.6f),
                    enabled = rows.isNotEmpty(),
                    loading = state.saving,
                )
            }
        },
        snackbarHost = { FlexSnackbarHost(snackbar) },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { inner ->
        batchStageContent(
            batch = batch,
            model = viewModel,
            onOpenViewer = onOpenViewer,
            direction = direction,
            state = state,
            aiState = aiState,
            onOpenAccount = onOpenAccount,
            inner = inner,
        )
    }
}
