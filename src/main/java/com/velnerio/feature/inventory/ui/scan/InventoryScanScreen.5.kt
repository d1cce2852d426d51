/*
 * Renders two stages of the inventory import flow: a review list for a whole scanned batch, and an
 * editor for one entry of that batch. Both take the shared ScanUiState and AiAccountState, wrap
 * their content in a Scaffold with the same top-bar overflow action and snackbar host, and send
 * user actions to InventoryScanViewModel or to navigation callbacks. Each shows the same banner
 * offering to connect an AI account when AI was skipped, or when account state has loaded with no
 * account signed in.
 */
package com.velnerio.feature.inventory.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexSpacing
import com.velnerio.feature.inventory.ui.common.analysisMeta

@Composable
private fun BatchStage(
    state: ScanUiState,
    batch: ScanBatch,
    aiState: AiAccountState,
    snackbar: SnackbarHostState,
    viewModel: InventoryScanViewModel,
    onBack: () -> Unit,
    onMore: () -> Unit,
    onOpenViewer: (String, String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    // Scaffold's inner padding is relative, so the layout direction is needed to resolve start and
    // end into concrete values when that padding is rebuilt below.
    val layoutDirection = LocalLayoutDirection.current

    Scaffold(
        topBar = {
            FlexTopBar(
                title = "입고 내용 확인",
                onNavigateBack = onBack,
                navigationLabel = "가져오기 취소",
                actions = {
                    FlexIconButton(
                        icon = Icons.Rounded.MoreHoriz,
                        onClick = onMore,
                        contentDescription = "더 보기",
                    )
                },
            )
        },
        snackbarHost = { FlexSnackbarHost(snackbar) },
    ) { inner ->
        val actions = BatchReviewActions(
            viewModel::openImage,
            viewModel::removeImage,
            { viewModel.retryImage(it) },
            viewModel::acceptImage,
            viewModel::revertImage,
            { onOpenViewer(it.imagePath, it.label) },
            viewModel::toggleIncluded,
        )
        // The Scaffold padding is passed down as explicit PaddingValues instead of a modifier,
        // with 24.dp added at the bottom so the last item clears the edge. For example, a 48.dp
        // bottom inset becomes 72.dp. The trailing lambda is the list's header slot.
        BatchReviewList(
            batch,
            actions,
            PaddingValues(
                start = inner.calculateStartPadding(layoutDirection),
                top = inner.calculateTopPadding(),
                end = inner.calculateEndPadding(layoutDirection),
                bottom = inner.calculateBottomPadding() + 24.dp,
            ),
        ) {
            // Shown when AI was skipped or no AI account is signed in.
            if (state.aiSkipped || (aiState.loaded && !aiState.anyLoggedIn)) {
                // Because of the loaded check, account state that has not loaded yet never
                // triggers the banner on its own; only aiSkipped can show it in that case.
                InfoBanner(
                    text = "AI 계정이 없어서 직접 입력해요. 기록을 눌러 날짜·금액·품목을 적어 주세요.",
                    tone = BannerTone.Info,
                    actionLabel = "AI 연결",
                    onAction = onOpenAccount,
                )
            }
        }
    }
}

/**
 * Edits a single BatchEntry. The same layout serves both a freshly analysed entry and an existing
 * record reopened from the list, which is told apart by openEntryKey.
 */
@Composable
private fun EntryEditorStage(
    state: ScanUiState,
    batch: ScanBatch,
    entry: BatchEntry,
    aiState: AiAccountState,
    snackbar: SnackbarHostState,
    viewModel: InventoryScanViewModel,
    onBack: () -> Unit,
    onMore: () -> Unit,
    onMoveItems: () -> Unit,
    onOpenViewer: (String, String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    // If the batch has no image for this entry's imageId, the stage returns early and draws
    // nothing at all, not even the top bar.
    val image = batch.image(entry.imageId) ?: return
    // An open entry key means an existing record is being edited.
    val isEditing = state.openEntryKey != null

    val scrollState = rememberScrollState()
    // The collapsing title reads the same scrollState that the Column below scrolls with, so the
    // top bar's scrolled and collapsed flags follow the content position.
    val titleState = rememberCollapsingTitleState(scrollState)
    // Manual images pass a null provider, so only the elapsed time feeds the metadata for entries
    // typed by hand.
    val analysisMeta = analysisMeta(
        image.aiProvider.takeUnless { image.manual },
        image.elapsedMillis,
    )

    // The title, back label and bottom bar depend on isEditing. The confirm button is visible only
    // when not editing, so confirmEntry cannot be triggered while an existing record is open.
    Scaffold(
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
        topBar = {
            FlexTopBar(
                title = if (isEditing) "기록 고치기" else "입고 내용 확인",
                onNavigateBack = onBack,
                containerColor = FlexColors.grey100,
                scrolled = titleState.isScrolled,
                titleCollapsed = titleState.isCollapsed,
                navigationLabel = if (isEditing) "목록으로" else "가져오기 취소",
                actions = {
                    FlexIconButton(
                        icon = Icons.Rounded.MoreHoriz,
                        onClick = onMore,
                        contentDescription = "더 보기",
                    )
                },
            )
        },
        bottomBar = {
            FlexBottomActionBar(
                visible = !isEditing,
                label = "입고 기록에 담아요.",
                primaryLabel = "입고 기록하기",
                onPrimary = viewModel::confirmEntry,
            )
        },
        snackbarHost = { FlexSnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = FlexSpacing.Base),
            verticalArrangement = Arrangement.spacedBy(FlexSpacing.Dense),
        ) {
            // The condition is the same as in BatchStage, so the banner appears on both stages
            // under identical circumstances.
            if (state.aiSkipped || (aiState.loaded && !aiState.anyLoggedIn)) {
                InfoBanner(
                    text = "AI 계정이 없어서 직접 입력해요. 기록을 눌러 날짜·금액·품목을 적어 주세요.",
                    tone = BannerTone.Info,
                    actionLabel = "AI 연결",
                    onAction = onOpenAccount,
                )
            }
            // The report stays collapsed, and its toggle, include, name-change and label slots are
            // no-ops here. Only opening the image, the two retries and moving items act in this
            // stage. retryImage and retryAiAnalysis are both keyed by the image's id, not the
            // entry's.
            ReviewEntryCard(
                image = image,
                analysis = entry.analysis,
                reportExpanded = false,
                analysisMeta = analysisMeta,
                summaryStyle = ReportStyle.Compact,
                showThumbnail = state.reviewSettings.showPhotos,
                onToggleReport = {},
                onToggleIncluded = {},
                onOpenImage = { onOpenViewer(image.imagePath, image.label) },
                onRetry = { viewModel.retryImage(image.imageId) },
                onRetryAi = { viewModel.retryAiAnalysis(image.imageId) },
                onItemNameChange = {},
                onMove = onMoveItems,
                labelField = {},
            )
        }
    }
}
