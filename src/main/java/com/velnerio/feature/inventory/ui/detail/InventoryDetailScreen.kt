/*
 * Shows one stored inventory record, reading InventoryDetailViewModel's state and aiState flows
 * and sending every user action (edit, save, revert, reanalyze, delete, leave) back to view model
 * calls. The screen keeps its sheet and dialog visibility flags as local saveable booleans, while
 * loading, deletion, messages, AI errors and the missing-field prompt are all driven by view model
 * state. The dirty flag is reported to the host through onDirtyChange and reset to false when the
 * screen leaves composition. System back first cancels a running analysis and otherwise asks
 * before discarding unsaved edits. DetailHero summarizes the live draft above the editor,
 * RecordInfo lists stored metadata below it, and DetailSkeleton fills the body while loading.
 */
package com.velnerio.feature.inventory.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.ZoomOutMap
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.ui.AiErrorDialog
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.ConfirmDialog
import com.velnerio.core.ui.components.CountUpText
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.KeyValueRow
import com.velnerio.core.ui.components.KeyValueTable
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.components.ReviewMode
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.KoreanText
import com.velnerio.feature.inventory.model.RecordDraft
import com.velnerio.feature.inventory.model.validate
import com.velnerio.feature.inventory.ui.common.InventoryActionSheet
import com.velnerio.feature.inventory.ui.common.InventoryAnalysisView
import com.velnerio.feature.inventory.ui.common.ReanalyzeSheet
import com.velnerio.feature.inventory.ui.common.SaveSuccessOverlay
import com.velnerio.feature.inventory.ui.common.SheetAction
import com.velnerio.feature.inventory.ui.common.colors
import com.velnerio.feature.inventory.ui.common.readByAiLabel
import com.velnerio.feature.inventory.ui.common.singleLoggedInProvider
import com.velnerio.feature.inventory.ui.common.weekdayTitle
import com.velnerio.feature.inventory.ui.editor.RecordEditor
import com.velnerio.feature.inventory.ui.list.CategoryTile

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.launch

/** 기록 상세 화면: 스캔으로 읽은 기록을 보고 고쳐 저장하거나, 다시 분석하거나, 삭제한다.
 *
 *  - `showBackButton=false`이면 상단 바에 뒤로가기 버튼을 두지 않는다.
 *  - 저장하지 않은 변경이 있으면 나가기 전에 확인을 받는다. */
@Composable
fun InventoryDetailScreen(
    viewModel: InventoryDetailViewModel,
    showBackButton: Boolean,
    onLeave: () -> Unit,
    onDeleted: () -> Unit,
    onOpenViewer: (path: String, title: String) -> Unit,
    onOpenAccount: () -> Unit,
    onDirtyChange: (Boolean) -> Unit = {},
) {
    // Lifecycle-aware collection stops reading the flows while the screen is below STARTED, so
    // effects keyed on this state only react while the screen is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val aiState by viewModel.aiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val collapsingTitleState = rememberCollapsingTitleState(scrollState)
    // Wrapping the callback lets the dirty effect and the dispose handler call the newest lambda
    // without restarting when the caller passes a new one.
    val latestOnDirtyChange by rememberUpdatedState(onDirtyChange)
    // These flags use rememberSaveable, so an open sheet or confirmation survives configuration
    // changes and process recreation.
    var showActionSheet by rememberSaveable { mutableStateOf(false) }
    var showDeleteConfirm by rememberSaveable { mutableStateOf(false) }
    var showLeaveConfirm by rememberSaveable { mutableStateOf(false) }
    var showReanalyzeConfirm by rememberSaveable { mutableStateOf(false) }
    var showProviderSheet by rememberSaveable { mutableStateOf(false) }
    // Seeded once from the current savedCount with plain remember, so saves made before the screen
    // appeared never trigger the overlay. Example: entering with savedCount 2 sets this to 2; one
    // save makes the count 3, 3 > 2 shows the overlay, and its finish callback sets this to 3.
    var shownSavedCount by remember { mutableIntStateOf(state.savedCount) }

    // Keyed on the flag, so this runs each time deleted changes but calls onDeleted only when it
    // is true.
    LaunchedEffect(state.deleted) { if (state.deleted) onDeleted() }

    // Runs on first composition too, so the host learns the initial dirty value, not just later
    // changes.
    LaunchedEffect(state.dirty) {
        latestOnDirtyChange(state.dirty)
    }
    // Reporting false on disposal stops the host from keeping a dirty flag for a screen that is
    // gone.
    DisposableEffect(Unit) {
        onDispose {
            latestOnDirtyChange(false)
        }
    }

    // The message is consumed before it is shown so it is not shown twice. If consumeMessage
    // clears state.message, this effect restarts and cancels its own coroutine, so the snackbar is
    // launched in the screen's scope, which outlives that restart.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        viewModel.consumeMessage()
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    // 분석 중 시스템 뒤로가기는 분석을 취소한다.
    BackHandler(enabled = state.analyzing) { viewModel.cancelAnalysis() }

    // 저장하지 않은 변경이 있으면 시스템 뒤로가기 전에 나갈지 묻는다.
    val shouldGuardLeave = !state.analyzing && state.dirty && !state.saving
    // The guard excludes analyzing, so it is never enabled together with the cancel handler above,
    // and it excludes saving, so back during a save is not intercepted here.
    BackHandler(enabled = shouldGuardLeave) { showLeaveConfirm = true }

    val record = state.record
    // The title date comes from validating the draft and is recomputed only when the draft
    // changes. Without a loaded record the title falls back to the fixed label.
    val date = remember(state.draft) { state.draft.validate().date }
    val title = record?.let { weekdayTitle(date) } ?: "입고 기록"
    // Does nothing until a record is loaded.
    val onOpenImage = { if (record != null) onOpenViewer(record.imagePath, title) }

    // 로그인된 AI가 하나뿐이면 바로 다시 분석하고, 아니면 고를 수 있게 시트를 띄운다.
    val startReanalyze = {
        val provider = aiState.singleLoggedInProvider()
        if (provider != null) {
            // A single logged-in provider is used directly. When singleLoggedInProvider returns
            // null, the provider sheet opens so the user can pick a provider or go to the account
            // screen.
            viewModel.reanalyze(provider)
        } else {
            showProviderSheet = true
        }
    }

    // The Scaffold sits inside a Box so that the analysis view and the save overlay, composed
    // later, draw on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        // The top bar title stays hidden until the collapsing title has scrolled away, unless
        // there is no record to show a hero for.
        Scaffold(
            topBar = {
                FlexTopBar(
                    title = title,
                    onBack = if (showBackButton) {
                        { if (state.dirty) showLeaveConfirm = true else onLeave() }
                    } else {
                        // A null onBack removes the back button. When the button is shown, it
                        // opens the leave confirmation if the draft is dirty and leaves directly
                        // if not.
                        null
                    },
                    containerColor = FlexColors.grey100,
                    showDivider = collapsingTitleState.isScrolled,
                    titleVisible = collapsingTitleState.isCollapsed || record == null,
                    actions = {
                        if (record != null) {
                            // The more-actions button exists only when a record is loaded, since
                            // every sheet action acts on it.
                            FlexIconButton(
                                icon = Icons.Rounded.MoreHoriz,
                                contentDescription = "더 보기",
                                onClick = { showActionSheet = true },
                            )
                        }
                    },
                )
            },
            // 저장/되돌리기 바는 저장된 기록에 변경이 있을 때만 아래에서 올라온다.
            bottomBar = {
                AnimatedVisibility(
                    visible = state.dirty && record != null,
                    enter = slideInVertically(animationSpec = tween(durationMillis = 260)) { it } + fadeIn(),
                    exit = slideOutVertically(animationSpec = tween(durationMillis = 200)) { it } + fadeOut(),
                ) {
                    // The bar slides up by its own height. Revert takes 42% of the width and is
                    // disabled while saving; save takes 58% and shows a loading state while
                    // saving.
                    FlexBottomActionBar(containerColor = FlexColors.grey100) {
                        FlexSecondaryButton(
                            text = "되돌리기",
                            onClick = viewModel::revert,
                            modifier = Modifier.weight(0.42f),
                            icon = Icons.AutoMirrored.Rounded.Undo,
                            enabled = !state.saving,
                        )
                        // Calls save without forcing it. If the view model reports missing fields
                        // through confirmMissing, the dialog at the end of the screen offers
                        // save(true).
                        FlexPrimaryButton(
                            text = "저장",
                            onClick = { viewModel.save() },
                            modifier = Modifier.weight(0.58f),
                            loading = state.saving,
                        )
                    }
                }
            },
            snackbarHost = { FlexSnackbarHost(snackbarHostState) },
            containerColor = FlexColors.grey100,
            contentWindowInsets = FlexWindowInsets.systemBars,
        ) { inner ->
            when {
                // Loading is checked first, so the skeleton shows even before a record or a
                // not-found result exists.
                state.loading -> DetailSkeleton(Modifier.padding(inner))

                // A missing record and a not-found result share one empty state, and its action
                // reuses onDeleted to return to the list.
                record == null || state.notFound -> {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(inner).padding(24.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        EmptyState(
                            title = "기록을 찾을 수 없어요",
                            message = "삭제되었거나 불러올 수 없는 기록이에요.",
                            actionText = "목록으로",
                            onAction = onDeleted,
                            icon3d = FlexImages.flatEmpty,
                        )
                    }
                }

                else -> {
                    val draft = state.draft
                    val pending = state.pending
                    // A pending reanalysis's provider takes precedence over the stored one. The
                    // source badge reads "AI 분석" when either is present and is null otherwise.
                    val provider = pending?.provider ?: record.aiProvider
                    val analysisSubtitle = provider?.let { "AI 분석" }
                    RecordEditor(
                        draft = draft,
                        imagePath = record.imagePath,
                        onEvent = viewModel::onDraftEvent,
                        onOpenViewer = onOpenImage,
                        innerPadding = inner,
                        sourceBadge = analysisSubtitle,
                        showValidation = state.showValidation,
                        scrollState = scrollState,
                        header = {
                            DetailHero(record, state.draft)
                        },
                        notices = {
                            val pendingResult = state.pending
                            if (pendingResult != null) {
                                // The notices appear only while a reanalysis result is waiting to
                                // be saved. If that result has notes, they follow as a second
                                // banner in the warning tone.
                                InfoBanner(
                                    text = "다시 분석한 결과예요. 확인한 뒤 '저장'을 눌러야 반영돼요.",
                                    title = "새 분석 결과",
                                    icon = Icons.Rounded.AutoAwesome,
                                )
                                pendingResult.notes?.let { notes ->
                                    InfoBanner(
                                        text = notes,
                                        tone = BannerTone.Warning,
                                        title = "AI 메모",
                                    )
                                }
                            }
                        },
                        footer = {
                            RecordInfo(record)
                        },
                        mode = ReviewMode.TABLE,
                    )
                }
            }
        }

        // Composed after the Scaffold, this full-size white view covers the whole screen while
        // analysis runs, and its cancel button calls the same cancelAnalysis as system back.
        if (state.analyzing) {
            InventoryAnalysisView(
                state.step,
                state.analyzingProvider,
                state.analysisStartedAt,
                viewModel::cancelAnalysis,
                Modifier
                    .fillMaxSize()
                    .background(FlexColors.white)
                    .windowInsetsPadding(FlexWindowInsets.systemBars),
            )
        }

        // 저장 횟수가 늘면 저장 완료 표시를 한 번 보여 준다.
        SaveSuccessOverlay(
            state.savedCount > shownSavedCount,
            { shownSavedCount = state.savedCount },
        )
    }

    // listOfNotNull drops the reanalyze and viewer entries when the record has a blank imagePath,
    // so delete is the only action that always appears. Reanalyze asks for confirmation first when
    // the draft is dirty.
    if (showActionSheet && record != null) {
        val actions = listOfNotNull(
            SheetAction(
                Icons.Rounded.AutoAwesome,
                "다시 분석",
                "같은 스캔을 AI가 다시 읽어요",
                onClick = { if (state.dirty) showReanalyzeConfirm = true else startReanalyze() },
            ).takeIf { record.imagePath.isNotBlank() },
            SheetAction(
                Icons.Rounded.ZoomOutMap,
                "스캔 크게 보기",
                "보정본·원본 비교, 공유, 갤러리에 저장",
                tone = PastelTone.Green,
                onClick = onOpenImage,
            ).takeIf { record.imagePath.isNotBlank() },
            SheetAction(
                Icons.Rounded.DeleteOutline,
                "삭제",
                "기록과 스캔 이미지를 지워요",
                destructive = true,
                onClick = { showDeleteConfirm = true },
            ),
        )
        // The third argument closes the sheet by clearing its flag.
        InventoryActionSheet("기록 관리", actions, { showActionSheet = false })
    }

    // The error stays visible as long as state.aiError is non-null. Every action clears it with
    // dismissAiError before doing its own work.
    state.aiError?.let { error ->
        AiErrorDialog(
            error,
            viewModel::dismissAiError,
            {
                viewModel.dismissAiError()
                // The old error is dismissed before retrying, so a new failure from the retry can
                // set its own error.
                viewModel.retry()
            },
            aiState.usableAlternativeTo(error.provider ?: aiState.activeProvider ?: AiProvider.CLAUDE),
            { provider ->
                viewModel.dismissAiError()
                viewModel.reanalyze(provider)
            },
            {
                viewModel.dismissAiError()
                onOpenAccount()
            },
        )
    }

    if (showDeleteConfirm) {
        // Deletion is reported back through state.deleted, which the effect at the top turns into
        // onDeleted.
        FlexConfirmSheet(
            "이 기록을 삭제할까요?",
            "스캔 이미지(원본과 보정본)도 함께 삭제되고 되돌릴 수 없어요. 같은 사진을 쓰는 다른 기록이 있으면 사진은 남아요.",
            "삭제",
            {
                // The flag is cleared before delete is called, so the sheet is gone even while
                // deletion is still running.
                showDeleteConfirm = false
                viewModel.delete()
            },
            { showDeleteConfirm = false },
            dismissText = "취소",
            destructive = true,
        )
    }

    if (showLeaveConfirm) {
        FlexConfirmSheet(
            "저장하지 않고 나갈까요?",
            "고친 내용이 아직 저장되지 않았어요. 나가면 변경 내용이 사라져요.",
            "나가기",
            {
                showLeaveConfirm = false
                // Revert runs before onLeave, so the unsaved edits are dropped in the view model,
                // as the sheet's message promises.
                viewModel.revert()
                onLeave()
            },
            { showLeaveConfirm = false },
            dismissText = "계속 편집",
            destructive = true,
        )
    }

    if (showReanalyzeConfirm) {
        ConfirmDialog(
            "다시 분석할까요?",
            "저장하지 않은 수정 내용이 새 분석 결과로 바뀌어요.",
            "다시 분석",
            {
                showReanalyzeConfirm = false
                // The confirmation only guards the loss of edits. startReanalyze may still open
                // the provider sheet when no single provider is logged in.
                startReanalyze()
            },
            { showReanalyzeConfirm = false },
            icon = Icons.Rounded.AutoAwesome,
        )
    }

    if (showProviderSheet) {
        ReanalyzeSheet(
            aiState,
            { provider ->
                showProviderSheet = false
                // The sheet closes before reanalysis starts, and the analysis view then covers the
                // screen while state.analyzing is true.
                viewModel.reanalyze(provider)
            },
            {
                showProviderSheet = false
                // Both choices close the sheet. This one also sends the user to the account screen
                // to log in to a provider.
                onOpenAccount()
            },
            { showProviderSheet = false },
        )
    }

    // The dialog is driven only by state.confirmMissing. Its confirm button calls save(true)
    // without clearing anything, so the dialog closes only when the view model clears that state.
    // Dismissing calls dismissConfirmMissing.
    state.confirmMissing?.let { missing ->
        ConfirmDialog(
            "비어 있는 항목이 있어요",
            KoreanText.missingFieldsSentence(missing.map { it.label }) + " 그래도 저장할까요?",
            "그대로 저장",
            { viewModel.save(true) },
            viewModel::dismissConfirmMissing,
            dismissText = "계속 입력",
        )
    }
}

/**
 * Builds the summary card from a validation of the live draft, remembered per draft, so it
 * reflects unsaved edits. A missing date shows an orange fallback, a missing amount shows a grey
 * placeholder instead of the count-up, and the items line is capped at three lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailHero(record: InventoryRecord, draft: RecordDraft) {
    val validation = remember(draft) { draft.validate() }
    FlexCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CategoryTile(draft.category)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = draft.category.label,
                    color = draft.category.colors.content,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = validation.date?.let { KoreanFormat.dateLong(it) } ?: "날짜 미확인",
                    color = if (validation.date != null) FlexColors.grey600 else FlexColors.orange600,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // The amount is animated with CountUpText, including on first display.
        val amount = validation.amount
        if (amount != null) {
            CountUpText(
                value = amount,
                format = KoreanFormat::won,
                style = MaterialTheme.typography.displayLarge.withTabularNumbers(),
                color = FlexColors.grey900,
                animateOnFirstShow = true,
            )
        } else {
            Text(
                text = "금액 미확인",
                color = FlexColors.grey400,
                style = MaterialTheme.typography.displayLarge,
            )
        }
        // The item text is flattened to one line. A blank result shows the grey "품목 없음" label
        // instead.
        val itemsLine = ItemsText.singleLine(validation.itemsText)
        Spacer(Modifier.height(6.dp))
        Text(
            text = itemsLine.ifBlank { "품목 없음" },
            color = if (itemsLine.isBlank()) FlexColors.grey400 else FlexColors.grey700,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The count badge appears only when validation found items. For example, three items
            // give "3개 품목".
            if (validation.items.isNotEmpty()) {
                FlexBadge(text = "${validation.items.size}개 품목", tone = BannerTone.Info)
            }
            // This badge reads the stored record's provider, not a pending reanalysis, so it still
            // says "직접 입력" until a reanalyzed result is saved.
            FlexBadge(
                text = if (readByAiLabel(record.aiProvider) != null) "AI 분석" else "직접 입력",
                tone = BannerTone.Info,
                containerColor = FlexColors.grey100,
                contentColor = FlexColors.grey700,
            )
            // Uses the stored edited flag, so unsaved changes do not add this badge.
            if (record.edited) {
                FlexBadge(text = "수정됨", tone = BannerTone.Success)
            }
        }
    }
}

/**
 * Lists when the record was saved and edited and how it was read, all from the stored record, so
 * unsaved draft changes never show here.
 */
@Composable
private fun RecordInfo(record: InventoryRecord) {
    // Times are shown in the device's current default zone, read on each composition.
    val zone = ZoneId.systemDefault()
    val valueStyle = MaterialTheme.typography.bodyLarge

    // Converts epoch milliseconds into a local date-time in that zone before formatting.
    fun time(millis: Long): String =
        KoreanFormat.dateTime(Instant.ofEpochMilli(millis).atZone(zone).toLocalDateTime())

    FlexGroupCard(title = "기록 정보") {
        KeyValueTable(showDividers = false) {
            KeyValueRow("저장한 날", time(record.createdAt), valueStyle = valueStyle, onClick = null)
            // 저장 후 1분이 지나서 고친 경우에만 수정 시각을 따로 보여 준다.
            if (record.updatedAt - record.createdAt > 60_000L) {
                // Strictly more than 60,000 ms is required. For example, created at 10:00:00 and
                // updated at 10:00:45 gives 45,000, so the row is hidden, while an update at
                // 10:02:00 gives 120,000 and the row is shown.
                KeyValueRow("마지막 수정", time(record.updatedAt), valueStyle = valueStyle, onClick = null)
            }
            KeyValueRow(
                "읽은 방법",
                readByAiLabel(record.aiProvider) ?: "직접 입력",
                valueStyle = valueStyle,
                onClick = null,
            )
            if (record.edited) {
                KeyValueRow("상태", "AI 결과를 직접 고쳤어요", valueStyle = valueStyle, onClick = null)
            }
        }
    }
}

/**
 * Gives a placeholder layout while loading: a card with two grey bars, a tall grey image block,
 * and a two-row skeleton card, using the same gutter, gap and width limit as the content.
 */
@Composable
private fun DetailSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .contentMaxWidth()
            .padding(horizontal = FlexV3.screenGutter, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
    ) {
        FlexCard(modifier = Modifier.fillMaxWidth()) {
            Box(Modifier.fillMaxWidth(0.4f).height(16.dp).background(FlexColors.grey100))
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth(0.6f).height(32.dp).background(FlexColors.grey100))
        }
        FlexCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
        ) {
            Box(Modifier.fillMaxWidth().height(200.dp).background(FlexColors.grey100))
        }
        FlexSkeletonCard(rows = 2)
    }
}
