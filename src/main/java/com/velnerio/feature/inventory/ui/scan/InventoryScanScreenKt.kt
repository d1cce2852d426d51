package com.velnerio.feature.inventory.ui.scan

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.inventory.model.DraftEvent
import com.velnerio.feature.inventory.ui.editor.RecordEditor

/** 검수 화면 본문 — 인식이 끝난 뒤, 결과를 확인·수정한다. */
@Composable
private fun entryEditorStageContent(
    entry: BatchEntry,
    image: BatchImage,
    scanState: ScanUiState,
    model: InventoryScanViewModel,
    onImageClick: (imagePath: String, label: String) -> Unit,
    compareHint: String?,
    scrollState: ScrollState,
    onPreview: () -> Unit,
    useLabel: Boolean,
    accountState: AiAccountState,
    onConnectAi: () -> Unit,
    inner: PaddingValues,
) {
    // AI가 분석한 사진에만 출처 라벨을 붙인다.
    val loadingLabel = if (!image.manual && image.aiProvider != null) "AI 분석" else null
    val reviewMode = scanState.reviewMode
    val onReviewModeChange = remember(model) { model::onReviewModeChange }
    // Keyed on entry as well as model, so a new entry gets a lambda bound to its own key rather
    // than the previous one.
    val onDraftEvent = remember(model, entry) {
        { event: DraftEvent -> model.onDraftEvent(entry.key, event) }
    }
    // Remembered so RecordEditor receives the same lambda across recompositions until the image or
    // callback changes.
    val onCardImageClick = remember(onImageClick, image) {
        { onImageClick(image.imagePath, image.label) }
    }
    RecordEditor(
        card = entry.draft,
        imagePath = image.imagePath,
        onEvent = onDraftEvent,
        onImageClick = onCardImageClick,
        inner = inner,
        loadingLabel = loadingLabel,
        showValidation = scanState.showValidation,
        scrollState = scrollState,
        headerContent = {
            FlexPageTitle(
                title = if (useLabel) image.label else "내용을 확인해 주세요",
                subtitle = when {
                    // Order sets priority. A compare hint wins over every AI state, and when no AI
                    // account is logged in the text falls back to the same manual-entry line as a
                    // skipped scan.
                    compareHint != null -> "$compareHint · 사진과 비교해 보고 저장해요"
                    scanState.aiSkipped -> "AI 없이 직접 입력하는 중이에요"
                    accountState.anyLoggedIn -> "값을 직접 입력하거나 '다시 분석'을 눌러 주세요"
                    else -> "AI 없이 직접 입력하는 중이에요"
                },
                startInset = FlexV3.textGutter - FlexV3.screenGutter,
            )
        },
        topContent = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            ) {
                // Waits for the account state to load, so the connect prompt doesn't flash before
                // login status is known. It is hidden when the label is used as the title.
                if (!useLabel && accountState.loaded && !accountState.anyLoggedIn) {
                    InfoBanner(
                        message = "AI를 연결하면 거래명세서를 자동으로 읽어 정리해요.",
                        tone = BannerTone.Info,
                        actionLabel = "AI 연결",
                        onAction = onConnectAi,
                    )
                }
                // The error message is shown only once the image status is DONE. For any other
                // status it is hidden even if set.
                image.errorMessage?.takeIf { image.status == ImageStatus.DONE }?.let { msg ->
                    InfoBanner(message = msg, tone = BannerTone.Warning)
                }
                image.notes?.let { memo -> InfoBanner(message = memo, tone = BannerTone.Warning, title = "AI 메모", icon = Icons.Rounded.AutoAwesome) }
                // This is the exact negation of the loadingLabel condition, so every photo gets
                // either the AI source label or this manual badge, never both or neither.
                if (image.manual || image.aiProvider == null) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FlexBadge(
                            label = "직접 입력",
                            icon = Icons.Rounded.EditNote,
                            containerColor = FlexColors.grey100,
                            contentColor = FlexColors.grey700,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "아래 칸을 눌러 바로 입력할 수 있어요",
                            style = MaterialTheme.typography.bodySmall,
                            color = FlexColors.grey500,
                        )
                    }
                }
            }
        },
        onPreview = onPreview,
        reviewMode = reviewMode,
        onReviewModeChange = onReviewModeChange,
    )
}
