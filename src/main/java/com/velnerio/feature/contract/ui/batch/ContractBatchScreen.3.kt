package com.velnerio.feature.contract.ui.batch

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.ui.common.cardSegment

@Composable
private fun batchListPaneTopBar(
    state: BatchUiState,
    onBack: () -> Unit,
) {
    FlexTopBar(
        title = "계약서 ${state.items.size}장 확인",
        progressLine = state.progress.line,
        onBack = onBack,
        containerColor = FlexColors.grey100,
    )
}

@Composable
private fun batchListPaneBottomBar(
    state: BatchUiState,
    onSave: () -> Unit,
) {
    FlexBottomActionBar(containerColor = FlexColors.grey100) {
        FlexPrimaryButton(
            text = when {
                // While reading, the button shows the progress line, or a generic label if that
                // line is null.
                state.progress.active -> state.progress.line ?: "읽는 중"
                state.saveableCount > 0 -> "모두 저장 (${state.saveableCount}건)"
                else -> "모두 저장"
            },
            onClick = onSave,
            enabled = state.canSave,
            loading = state.saving,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun batchListPaneContent(
    horizontalPadding: Dp,
    state: BatchUiState,
    accountState: AiAccountState,
    onBannerInput: (String?) -> Unit,
    onBannerAction: () -> Unit,
    onItemSelect: (BatchItem) -> Unit,
    inner: PaddingValues,
) {
    // Scaffold insets come first, plus 8dp at the top and 24dp at the bottom, so the first and
    // last cards clear the bars.
    val listContentPadding = PaddingValues(
        start = horizontalPadding,
        top = inner.calculateTopPadding() + 8.dp,
        end = horizontalPadding,
        bottom = inner.calculateBottomPadding() + 24.dp,
    )
    // Caching the list builder means the LazyColumn gets the same lambda until one of these inputs
    // changes. Because the whole state is a key, any state change rebuilds it.
    val content = remember<LazyListScope.() -> Unit>(
        state, accountState, onBannerInput, onBannerAction, onItemSelect,
    ) {
        {
            item(key = "summary") {
                BatchSummaryCard(state = state, modifier = Modifier.padding(bottom = FlexV3.cardGap))
            }

            // A blocking failure takes the place of the failed-count banner, so the two are never
            // shown together. `item` returns Unit, so `run` executes only when there is no
            // blocking failure.
            state.blockingFailure?.let { failure ->
                item(key = "blocking") {
                    BlockingBanner(
                        Modifier.padding(bottom = FlexV3.cardGap),
                        failure.kind,
                        failure.title,
                        failure.provider,
                        accountState,
                        onBannerInput,
                        onBannerAction,
                    )
                }
            } ?: run {
                // The failed-count banner stays hidden while reading is in progress. Its button
                // passes null to onBannerInput, which here means re-analysing every failed page.
                if (!state.progress.active && state.failedCount > 0) {
                    item(key = "failed") {
                        InfoBanner(
                            tone = BannerTone.Warning,
                            title = "${state.failedCount}장은 읽지 못했어요",
                            message = "다시 분석하거나, 눌러서 직접 입력하거나, 빼고 저장할 수 있어요.",
                            modifier = Modifier.padding(bottom = FlexV3.cardGap),
                            actionLabel = "모두 다시 분석",
                            onAction = remember(onBannerInput) { { onBannerInput(null) } },
                        )
                    }
                }
            }

            // The header opens the card. With no items it is also the last segment, so the card
            // still closes.
            item(key = "items-header") {
                Text(
                    text = "가져온 계약서 ${state.items.size}장",
                    style = withTabularNumbers(FlexV3.cardLabel),
                    color = FlexColors.grey600,
                    modifier = Modifier
                        .fillMaxWidth()
                        .cardSegment(
                            isFirst = true,
                            isLast = state.items.isEmpty(),
                        )
                        .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 4.dp),
                )
            }

            // Item ids must be unique. They become LazyColumn keys, and duplicate keys are
            // rejected at runtime.
            itemsIndexed(
                items = state.items,
                key = { _, item -> "item-${item.id}" },
            ) { index, item ->
                BatchRow(
                    item = item,
                    index = index,
                    total = state.items.size,
                    modifier = Modifier.cardSegment(
                        isFirst = false,
                        isLast = state.items.lastOrNull()?.id == item.id,
                    ),
                    onClick = { onItemSelect(item) },
                )
            }
        }
    }

    LazyColumn(
        contentPadding = listContentPadding,
        modifier = Modifier
            .fillMaxSize()
            .contentMaxWidth(720.dp),
        content = content,
    )
}
