/*
 * Renders three Compose screens for the care feature: a member's own records, an editor for skill
 * and measurement templates, and a member's contract list. Each screen reads its view model's
 * state through collectAsStateWithLifecycle. It calls back into the view model only for actions
 * such as refresh, load, paging, archive, rename or save. Numbers, labels, dates and row selection
 * come from CareLogic, so formatting rules live there. The template editor keeps only its sheets
 * in rememberSaveable locals, including a name, unit, then better-direction flow that ends in one
 * addMeasure call. Saving is offered only while the state is dirty.
 */
package com.velnerio.feature.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.ChoiceSheet
import com.velnerio.core.ui.components.EditTextSheet
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexChipOption
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPage
import com.velnerio.core.ui.components.FlexPageState
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexRefreshBox
import com.velnerio.core.ui.components.FlexScrollChips
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.FlexTabPage
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.navigation.OnTabReselect
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3

/** 레슨 기록이 없을 때 FlexGroupCard 안에 보이는 안내 문구. */
private val emptyRecordsLabel: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "아직 레슨 기록이 없어요.",
        style = MaterialTheme.typography.bodyLarge,
        color = FlexColors.grey600,
        modifier = Modifier.padding(FlexV3.cardPadding),
    )
}

/** 내 기록: 내 단계, 체크표, 내 수치, 레슨 기록. */
@Composable
fun MyRecordsScreen(
    viewModel: MyRecordsViewModel,
    onOpenMedia: (mediaId: String, kind: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection only runs while the lifecycle is at least STARTED; because a StateFlow is read as
    // its current value, the latest state shows again on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Hoisted above the page so the tab-reselect handler and the content column's verticalScroll
    // share one scroll position; a scroll state created inside the column would be out of reach
    // here.
    val scrollState = rememberScrollState()
    // 같은 탭 재선택 = 맨 위.
    OnTabReselect { scrollState.animateScrollTo(0) }

    // 화면으로 돌아오면 새로고침.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    // The content lambda receives the page's inner padding, which is applied before the horizontal
    // gutter so the cards sit inside both.
    FlexTabPage(
        title = "내 기록",
        snackbarHostState = snackbarHostState,
        modifier = modifier,
    ) { pad ->
        FlexPageState(
            loading = state.loading,
            failure = state.failure,
            onRetry = MyRecordsRetry(viewModel),
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = FlexV3.screenGutter),
        ) {
            // Pull-to-refresh uses the same refresh call as the resume effect, and the state's
            // refreshing flag drives the indicator.
            FlexRefreshBox(
                refreshing = state.refreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // The bottom padding comes after verticalScroll, so the 24dp is part of the
                // scrolled content and only shows at the end of the list.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .contentMaxWidth(720.dp)
                        .verticalScroll(scrollState)
                        .padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
                ) {
                    // noProfile is checked before isEmpty, so an unlinked member sees the warning
                    // banner even if isEmpty is also true; RecordsBody runs only when both are
                    // false.
                    when {
                        state.noProfile ->
                            InfoBanner(
                                text = "아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요.",
                                tone = BannerTone.Warning,
                            )
                        state.isEmpty ->
                            EmptyState(
                                title = "아직 레슨 기록이 없어요.",
                                message = "프로님이 레슨 기록을 남기면 여기에 보여요.",
                                icon3d = FlexImages.flatChart,
                            )
                        else -> RecordsBody(state, viewModel, onOpenMedia)
                    }
                }
            }
        }
    }
}

/**
 * Emits its cards straight into the caller's scrolling Column, so that Column's cardGap spacing
 * separates them; it holds no state of its own.
 */
@Composable
private fun RecordsBody(
    state: MyRecordsState,
    model: MyRecordsViewModel,
    onOpenMedia: (String, String) -> Unit,
) {
    val progress = state.progress
    val skillTemplate = state.templates.skills
    // When the template defines no levels, the four built-in ids are used, labelled through
    // levelLabel (for example "intermediate" becomes 중급); the empty-string fallback is never
    // reached for those four ids.
    val levels =
        skillTemplate.levels.ifEmpty { CareLogic.levelIds.map { LabeledId(it, CareLogic.levelLabel(it) ?: "") } }

    // ── 내 단계: 한 줄 칩 행(선택 불가) ──
    FlexGroupCard(
        title = "내 단계",
        contentPadding = PaddingValues(bottom = 14.dp),
    ) {
        // indexOfFirst yields -1 when progress.level is null or not among the ids, and that -1 is
        // passed on as selectedIndex unchanged.
        val levelIndex = levels.indexOfFirst { it.id == progress.level }
        // onSelect does nothing, so the chips only display the level.
        FlexScrollChips(
            options = levels.map { FlexChipOption(it.label) },
            selectedIndex = levelIndex,
            onSelect = {},
            containerColor = FlexColors.grey100,
            contentPadding = PaddingValues(horizontal = FlexV3.cardPadding),
        )
    }

    // ── 체크표: 항목당 한 줄 + 상태 칩 ──
    val rows = CareLogic.skillRows(skillTemplate, progress.skills)
    // skillRows drops archived items that have no progress, so this card is hidden when the
    // template has no items or every item is archived and untouched.
    if (rows.isNotEmpty()) {
        // Example title: five rows with two at "done" give "체크표 · 2 / 5 완성".
        FlexGroupCard(
            title = "체크표 · ${CareLogic.skillSummary(rows)}",
            contentPadding = PaddingValues(vertical = 4.dp),
        ) {
            // value is the raw status id. statusLabel prefers the template's own label and
            // otherwise maps "practice" to 연습 중, "done" to 완성 and anything else to 시작 전. Rows have
            // no click handler, so status cannot be changed here.
            rows.forEach { (item, value) ->
                FlexMenuRow(
                    title = item.label,
                    onClick = null,
                    trailing = { SkillStatusPill(value, CareLogic.statusLabel(value, skillTemplate)) },
                )
            }
        }
    }

    // ── 내 수치: 항목당 한 줄, 스파크라인 + 현재값 ──
    val trendRows =
        CareLogic.trends(progress.measurements, state.templates.measures).filter { !it.second.isEmpty }
    // trends keeps every active item even without measurements, so trends whose isEmpty is true
    // are filtered out first; the card disappears when nothing is left.
    if (trendRows.isNotEmpty()) {
        FlexGroupCard(
            title = "내 수치",
            contentPadding = PaddingValues(vertical = 4.dp),
        ) {
            // The subtitle is the change from the first to the last kept point, or null with fewer
            // than two points or no change. For example, 80 then 76 with unit 타 reads 처음보다 4타
            // 줄었어요.
            trendRows.forEach { (item, trend) ->
                FlexMenuRow(
                    title = item.label,
                    onClick = null,
                    subtitle = CareLogic.changeText(trend, item),
                    trailing = {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Points are scaled to 0..1 over the kept range and flipped when lower
                            // is better, so the line rises toward better values: scores 90, 85, 80
                            // give 0, 0.5, 1. A single point or all-equal values give 0.5 each.
                            Sparkline(
                                points = CareLogic.normalized(trend, item),
                                description = "${item.label} 추세",
                                color = if (CareLogic.improved(trend, item) == false) {
                                    // Orange is used only when improved returns false; null (one
                                    // point or no net change) falls through to blue, the same as
                                    // an improvement.
                                    FlexColors.orange500
                                } else {
                                    FlexColors.blue500
                                },
                            )
                            // Whole numbers print without decimals and others with at most one
                            // fractional digit, followed by the unit. For example, 72.0 with 타
                            // gives 72타 and 245.36 with m gives 245.4m; "-" appears when latest is
                            // null.
                            Text(
                                text = trend.latest?.let { CareLogic.valueText(it.value, item) } ?: "-",
                                style = MaterialTheme.typography.titleSmall,
                                color = FlexColors.grey900,
                            )
                        }
                    },
                )
            }
        }
    }

    // ── 레슨 기록: 노트 + 이전 기록 더 보기 ──
    if (progress.notes.isEmpty()) {
        // With no notes, a card with the empty label is shown and the load-more button never appears.
        FlexGroupCard(content = emptyRecordsLabel)
    } else {
        // The start padding subtracts the screen gutter the parent already applied, so the heading
        // lines up with textGutter measured from the screen edge.
        Text(
            "레슨 기록",
            style = FlexV3.cardLabel,
            color = FlexColors.grey700,
            modifier = Modifier.padding(start = FlexV3.textGutter - FlexV3.screenGutter, top = 8.dp),
        )
        FlexGroupCard(
            contentPadding = PaddingValues(vertical = 4.dp),
        ) {
            // Notes appear in the order the state holds them, with no sorting here. Each card gets
            // a file loader wrapping the view model, and a media tap forwards only its id and kind
            // to onOpenMedia.
            progress.notes.forEach { note ->
                MemberNoteCard(
                    note = note,
                    loadFile = MyRecordsFileAction(model),
                    onOpenMedia = { onOpenMedia(it.id, it.kind) },
                )
            }
        }
        // Shown only while the state reports more to load; loadingMore becomes the button's
        // loading state and each tap calls loadMore.
        if (state.hasMore) {
            FlexSecondaryButton(
                text = "이전 기록 더 보기",
                onClick = model::loadMore,
                modifier = Modifier.fillMaxWidth(),
                loading = state.loadingMore,
            )
        }
    }
}

/** 체크표·수치 틀: 항목 추가, 이름 바꾸기, 빼기·되살리기. */
@Composable
fun TemplatesScreen(
    viewModel: TemplatesViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds both templates plus the loading, failure, dirty and saving flags. Every edit below
    // goes through the view model; only sheet and tab state live in this composable.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // 0 shows skill items and any other value shows measurement items; the tab also decides which
    // add flow runs. rememberSaveable keeps it across configuration changes.
    var tab by rememberSaveable { mutableStateOf(0) }
    var adding by rememberSaveable { mutableStateOf(false) }
    // "skill:<id>" 또는 "measure:<id>"
    var renameKey by rememberSaveable { mutableStateOf<String?>(null) }
    // 수치 항목 추가 단계: 0 = 없음, 1 = 단위 입력, 2 = 좋은 방향 선택
    var newMeasureStep by rememberSaveable { mutableStateOf(0) }
    // Keep the name, then the unit, between steps of the new-measurement flow. They are saveable
    // so a rotation mid-flow keeps them, and both are read only at step 2.
    var newMeasureName by rememberSaveable { mutableStateOf("") }
    var newMeasureUnit by rememberSaveable { mutableStateOf("") }

    // Keyed on the view model, so it restarts only if a different one is passed in. showSnackbar
    // suspends until the current snackbar goes away, so messages are shown one after another in
    // arrival order.
    LaunchedEffect(viewModel) { viewModel.messages.collect { snackbarHostState.showSnackbar(it) } }

    // The save bar appears only while the state is dirty and shows saving as its loading state.
    FlexPage(
        title = "체크표·수치 틀",
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        modifier = modifier,
        subtitle = "프로가 회원 기록에 쓰는 항목이에요",
        bottomBar = {
            if (state.dirty) {
                FlexBottomActionBar {
                    FlexPrimaryButton(
                        text = "저장",
                        onClick = viewModel::save,
                        modifier = Modifier.weight(1f),
                        loading = state.saving,
                    )
                }
            }
        },
        content = {
            when {
                state.loading -> FlexSkeletonCard(rows = 4, showTitle = false)
                // failure needs !! here because state is a delegated property, which Kotlin cannot
                // smart-cast after the null check in the same condition.
                state.failure != null -> FlexFailureView(state.failure!!, onRetry = viewModel::load)
                else -> {
                    // Switching tabs changes only the local index; nothing is sent to the view
                    // model.
                    SegmentedTabs(listOf("체크표", "수치"), tab, { tab = it }, trackColor = FlexColors.white)
                    if (tab == 0) {
                        FlexGroupCard(
                            contentPadding = PaddingValues(vertical = 4.dp),
                        ) {
                            // Archived items stay listed with a note and a restore pill in place
                            // of the remove icon. Tapping any row, archived or not, opens the
                            // rename sheet with key "skill:<id>".
                            state.skills.items.forEach { item ->
                                FlexMenuRow(
                                    title = item.label,
                                    onClick = { renameKey = "skill:${item.id}" },
                                    subtitle = if (item.archived) "빼 둔 항목 (예전 기록은 남아요)" else null,
                                    trailing = {
                                        if (item.archived) {
                                            FlexPillButton(
                                                "되살리기",
                                                { viewModel.restoreSkill(item.id) },
                                                style = FlexPillStyle.Blue,
                                            )
                                        } else {
                                            FlexIconButton(
                                                Icons.Rounded.Close,
                                                "${item.label} 빼기",
                                                { viewModel.archiveSkill(item.id) },
                                            )
                                        }
                                    },
                                )
                            }
                        }
                    } else {
                        FlexGroupCard(
                            contentPadding = PaddingValues(vertical = 4.dp),
                        ) {
                            state.measures.items.forEach { item ->
                                val better = if (item.better == "lower") "낮을수록 좋아요" else "높을수록 좋아요"
                                val archived = if (item.archived) " · 빼 둔 항목" else ""
                                // Example subtitle for an archived lower-is-better item with unit
                                // 타: 낮을수록 좋아요 · 타 · 빼 둔 항목.
                                FlexMenuRow(
                                    title = item.label,
                                    onClick = { renameKey = "measure:${item.id}" },
                                    subtitle = "$better · ${item.unit}$archived",
                                    trailing = {
                                        if (item.archived) {
                                            FlexPillButton(
                                                "되살리기",
                                                { viewModel.restoreMeasure(item.id) },
                                                style = FlexPillStyle.Blue,
                                            )
                                        } else {
                                            FlexIconButton(
                                                Icons.Rounded.Close,
                                                "${item.label} 빼기",
                                                { viewModel.archiveMeasure(item.id) },
                                            )
                                        }
                                    },
                                )
                            }
                        }
                    }
                    // Opens the name sheet. Whether confirming adds a skill or starts the
                    // measurement flow depends on the tab at that moment.
                    FlexSecondaryButton(
                        text = "항목 추가",
                        onClick = { adding = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Add,
                    )
                    // Uses the same gutter subtraction as the records heading, so the note aligns
                    // with the text inset rather than the card edge.
                    Text(
                        "항목을 빼도 회원들의 예전 기록은 그대로 남아요.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = FlexColors.grey500,
                        modifier = Modifier.padding(horizontal = FlexV3.textGutter - FlexV3.screenGutter),
                    )
                }
            }
        },
    )

    // The title, placeholder and the branch taken on confirm all follow the current tab.
    if (adding) {
        EditTextSheet(
            title = if (tab == 0) "체크표 항목 이름" else "수치 항목 이름",
            initialValue = "",
            onConfirm = { name ->
                adding = false
                if (tab == 0) {
                    // Skill items are added in one step, with the name passed exactly as typed.
                    viewModel.addSkill(name)
                } else if (name.isNotBlank()) {
                    // A blank measurement name just closes the sheet. Otherwise the name is kept
                    // and step 1 opens, because a measurement still needs a unit and a better
                    // direction before addMeasure.
                    newMeasureName = name
                    newMeasureStep = 1
                }
            },
            onDismiss = { adding = false },
            placeholder = if (tab == 0) "예: 퍼터 거리감" else "예: 7번 아이언 정확도",
        )
    }

    if (newMeasureStep == 1) {
        // Any unit text, blank included, advances to step 2. Dismissing resets the step to 0 and
        // abandons the flow; the stored name is overwritten the next time through.
        EditTextSheet(
            title = "단위는 무엇인가요?",
            initialValue = "",
            onConfirm = { unit ->
                newMeasureUnit = unit
                newMeasureStep = 2
            },
            onDismiss = { newMeasureStep = 0 },
            placeholder = "예: 타, m, 개",
        )
    }

    if (newMeasureStep == 2) {
        // Starts with "higher" selected, and an empty selection also falls back to "higher". For
        // example, name 7번 아이언 정확도, unit 개 and higher lead to addMeasure("7번 아이언 정확도", "개",
        // "higher"), after which the step returns to 0.
        ChoiceSheet(
            title = "어느 쪽이 좋은 값인가요?",
            options = listOf("lower", "higher"),
            selected = setOf("higher"),
            label = { if (it == "lower") "낮을수록 좋아요 (스코어)" else "높을수록 좋아요 (비거리)" },
            onConfirm = { picked ->
                viewModel.addMeasure(newMeasureName, newMeasureUnit, picked.firstOrNull() ?: "higher")
                newMeasureStep = 0
            },
            onDismiss = { newMeasureStep = 0 },
        )
    }

    // The rename sheet is open whenever renameKey is set, and the key's prefix picks which
    // template list is searched.
    renameKey?.let { key ->
        val isSkill = key.startsWith("skill:")
        // substringAfter splits at the first colon only: "measure:putt_1" gives "putt_1", and any
        // later colons stay in the id.
        val id = key.substringAfter(":")
        // Falls back to an empty initial value if the id is no longer in the list.
        val currentName = if (isSkill) {
            state.skills.items.firstOrNull { it.id == id }?.label
        } else {
            state.measures.items.firstOrNull { it.id == id }?.label
        }.orEmpty()
        // The key is cleared before the view model is called. A measurement rename also sends that
        // item's stored unit, looked up again at confirm time and empty if the item is missing.
        EditTextSheet(
            title = "이름 바꾸기",
            initialValue = currentName,
            onConfirm = { newName ->
                renameKey = null
                if (isSkill) viewModel.renameSkill(id, newName)
                else viewModel.renameMeasure(
                    id,
                    newName,
                    state.measures.items.firstOrNull { it.id == id }?.unit.orEmpty(),
                )
            },
            onDismiss = { renameKey = null },
        )
    }
}

/** 계약 목록. 사진이 있는 계약은 눌러서 계약서를 연다. */
@Composable
fun MemberContractsScreen(
    viewModel: MemberContractsViewModel,
    onBack: () -> Unit,
    onOpenPhoto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    FlexPage(title = "계약", onBack = onBack, snackbarHostState = snackbarHostState, modifier = modifier) {
        // Branches are checked in order: loading, then failure, then an empty list, and only then
        // the rows.
        when {
            state.loading -> FlexSkeletonCard(rows = 3, showTitle = false)
            // Uses the same !! as the template screen, because the delegated state cannot be
            // smart-cast.
            state.failure != null -> FlexFailureView(state.failure!!, onRetry = viewModel::load)
            state.items.isEmpty() ->
                EmptyState(
                    title = "아직 계약이 없어요",
                    message = "계약서를 스캔하면 여기에 나와요.",
                    icon3d = FlexImages.flatContract,
                )
            else ->
                FlexGroupCard(
                    contentPadding = PaddingValues(vertical = 4.dp),
                ) {
                    // The title is the contract date with the year prepended, falling back to
                    // createdAt when contractDate is missing or unreadable. The subtitle joins
                    // payment labels (["CARD","CASH"] gives 카드 · 현금), and the trailing amount
                    // 1500000 gives 1,500,000원. Rows without a photoId get no chevron and a null
                    // onClick, so only contracts with a photo open.
                    state.items.forEach { contract ->
                        FlexMenuRow(
                            title = CareLogic.contractDate(contract),
                            subtitle = CareLogic.contractLine(contract),
                            trailingText = CareLogic.amountText(contract.amount),
                            showChevron = contract.photoId != null,
                            onClick = contract.photoId?.let { { onOpenPhoto(it) } },
                        )
                    }
                }
        }
    }
}
