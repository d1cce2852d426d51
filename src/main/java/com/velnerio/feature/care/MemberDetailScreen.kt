/*
 * Shows one member's care detail as a page with five tabs, all reading a single state collected
 * from the view model. The selected tab comes from `state.tab`, and each tab calls back into the
 * view model. Write, release and scan controls appear or respond only when `capabilities` allows.
 * Sheets for measurement entry, info edits and release confirmation are tracked by local saveable
 * flags. The note editor sheet appears whenever the state carries an editor. Upload progress from
 * the view model's attacher is fed back to the view model, and the screen leaves on its own once
 * the member is released.
 */
package com.velnerio.feature.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.ui.components.ChoiceSheet
import com.velnerio.core.ui.components.EditTextSheet
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexChipOption
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPage
import com.velnerio.core.ui.components.FlexPageState
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexScrollChips
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.media.AttachState
import com.velnerio.core.ui.media.rememberMediaPicker
import com.velnerio.core.ui.time.SeoulTime
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 회원 케어 상세 — 기록(노트) / 체크표 / 수치 / 계약 / 정보 탭. 노트 편집기는 사진·영상을 붙이는
 * 순간 올린다. 회원을 내 목록에서 빼면([MemberDetailState.released]) 화면을 닫는다.
 */
@Composable
fun MemberDetailScreen(
    vm: MemberDetailViewModel,
    onBack: () -> Unit,
    onMedia: (id: String, kind: String) -> Unit,
    onContracts: (memberId: String) -> Unit,
    capabilities: CareCapabilities,
    onScanContract: (() -> Unit)?,
) {
    // Collection pauses below STARTED, so no updates are processed while the screen is in the
    // background.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on `vm`, so one collector forwards messages to the snackbar for as long as this view
    // model backs the screen.
    LaunchedEffect(vm) { vm.messages.collect(SnackbarCollector<Unit>(snackbar)) }
    // Reloads on every resume, so changes made on other screens show up when the user comes back.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }
    // Runs when `released` changes, so `onBack` fires once as the flag turns true, not on every
    // recomposition.
    LaunchedEffect(state.released) { if (state.released) onBack() }
    // Without an attacher, a remembered flow fixed at `Idle` is collected instead. The state then
    // always has a value, and `Idle` is what gets forwarded.
    val attachState by (vm.attacher?.state ?: remember { MutableStateFlow<AttachState>(AttachState.Idle) })
        .collectAsStateWithLifecycle()
    // Keyed on the value, so only a changed attach state is forwarded; equal consecutive states
    // are not sent twice.
    LaunchedEffect(attachState) { vm.onAttachState(attachState) }
    val loadFile = remember(vm) { NoteFileLoader(vm) }

    val member = state.member
    // A missing member or a blank name both fall back to the generic title.
    FlexPage(title = member?.name?.ifBlank { "회원" } ?: "회원", onBack = onBack, snackbarHostState = snackbar) {
        // The tab content is built only once a member is loaded; loading, failure and retry are
        // handled by `FlexPageState`.
        FlexPageState(loading = state.loading, failure = state.failure, onRetry = RetryAction(vm)) {
            if (member != null) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Labels, the selected index and the `onSelect` lookup all follow
                    // `DetailTab.entries` order, so reordering the enum changes the tabs
                    // consistently.
                    SegmentedTabs(
                        options = DetailTab.entries.map { it.label },
                        selectedIndex = state.tab.ordinal,
                        onSelect = { vm.selectTab(DetailTab.entries[it]) },
                    )
                    when (state.tab) {
                        DetailTab.Notes -> NotesTab(state, vm, capabilities, loadFile, onMedia)
                        DetailTab.Skills -> SkillsTab(state, vm, capabilities)
                        DetailTab.Measures -> MeasuresTab(state, vm, capabilities)
                        DetailTab.Contracts -> ContractsTab(state, member, onContracts, capabilities, onScanContract)
                        DetailTab.Info -> InfoTab(state, member, vm, capabilities)
                    }
                }
            }
        }
    }
    // Placed outside the page, so the editor overlays every tab. It stays open as long as
    // `state.editor` is non-null.
    state.editor?.let { NoteEditorSheet(it, vm) }
}

@Composable
private fun NotesTab(
    state: MemberDetailState,
    vm: MemberDetailViewModel,
    capabilities: CareCapabilities,
    loadFile: NoteFileLoader,
    onMedia: (String, String) -> Unit,
) {
    // Without write rights there is no button to start a note, and taps on a note card do nothing.
    if (capabilities.canWrite) {
        FlexPrimaryButton(text = "레슨 기록 쓰기", onClick = { vm.openEditor() }, modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.Add)
    }
    // A null progress counts as no notes, and the placeholder line is shown.
    val notes = state.progress?.notes.orEmpty()
    FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
        if (notes.isEmpty()) Text(CareLogic.NO_RECORDS, modifier = Modifier.padding(20.dp), style = MaterialTheme.typography.bodyLarge)
        notes.forEach { note ->
            ProNoteCard(
                note = note,
                loadFile = { id, variant -> loadFile(id, variant) },
                onOpenMedia = { onMedia(it.id, it.kind) },
                onEdit = { if (capabilities.canWrite) vm.openEditor(note) },
            )
        }
    }
    // The button shows a spinner while older notes load and disappears once `hasMoreNotes` is
    // false.
    if (state.hasMoreNotes) {
        FlexSecondaryButton(text = "이전 기록 더 보기", onClick = vm::loadMoreNotes, modifier = Modifier.fillMaxWidth(), loading = state.loadingMoreNotes)
    }
}

@Composable
private fun SkillsTab(state: MemberDetailState, vm: MemberDetailViewModel, capabilities: CareCapabilities) {
    val progress = state.progress
    val template = state.templates.skills
    // With no template levels, the built-in level ids are used. A level without a label gets an
    // empty chip label.
    val levels = template.levels.ifEmpty { CareLogic.levelIds.map { LabeledId(it, CareLogic.levelLabel(it) ?: "") } }
    FlexGroupCard(title = "단계", contentPadding = PaddingValues(bottom = 14.dp)) {
        // `indexOfFirst` gives -1 when there is no progress or its level is not in the list. Chip
        // taps are ignored without write rights.
        FlexScrollChips(
            options = levels.map { FlexChipOption(it.label) },
            selectedIndex = levels.indexOfFirst { it.id == progress?.level },
            onSelect = { if (capabilities.canWrite) vm.setLevel(levels[it].id) },
        )
    }
    // Template items are paired with the member's stored statuses. The whole checklist card is
    // skipped when there are no rows.
    val rows = CareLogic.skillRows(template, progress?.skills.orEmpty())
    if (rows.isNotEmpty()) {
        FlexGroupCard(title = "체크표 · ${CareLogic.skillSummary(rows)}", contentPadding = PaddingValues(vertical = 4.dp)) {
            rows.forEach { (item, status) ->
                FlexMenuRow(
                    title = item.label,
                    onClick = if (capabilities.canWrite) ({ vm.cycleSkill(item.id) }) else null,
                    trailing = { SkillStatusPill(status, CareLogic.statusLabel(status, template)) },
                )
            }
        }
    }
}

@Composable
private fun MeasuresTab(state: MemberDetailState, vm: MemberDetailViewModel, capabilities: CareCapabilities) {
    // Holds the id of the item whose entry sheet is open. It is saveable, so an open sheet
    // survives configuration changes.
    var addingFor by rememberSaveable { mutableStateOf<String?>(null) }
    val trends = CareLogic.trends(state.progress?.measurements.orEmpty(), state.templates.measures)
    FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
        trends.forEach { (item, trend) ->
            FlexMenuRow(
                title = item.label,
                onClick = if (capabilities.canWrite) ({ addingFor = item.id }) else null,
                subtitle = CareLogic.changeText(trend, item) ?: trend.latest?.let { CareLogic.valueText(it.value, item) } ?: "아직 기록이 없어요",
                trailing = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A sparkline needs at least two points.
                        if (trend.points.size > 1) Sparkline(points = CareLogic.normalized(trend, item), description = "${item.label} 추세")
                        val latest = trend.latest
                        if (latest != null && capabilities.canWrite) {
                            // Removes only the most recent measurement of this item.
                            FlexIconButton(Icons.Rounded.Close, "최근 값 지우기", onClick = { vm.deleteMeasurement(latest.id) })
                        }
                    }
                },
            )
        }
    }
    addingFor?.let { itemId ->
        val item = state.templates.measures.items.firstOrNull { it.id == itemId }
        EditTextSheet(
            title = "${item?.label.orEmpty()} 오늘 값",
            initialValue = "",
            onConfirm = { text -> vm.addMeasurement(itemId, text, SeoulTime.dateKey(System.currentTimeMillis()), null); addingFor = null },
            onDismiss = { addingFor = null },
            keyboardType = KeyboardType.Decimal,
            suffix = item?.unit,
            validate = { text -> if (CareLogic.parseValue(text) == null) "숫자로 적어 주세요." else null },
        )
    }
}

@Composable
private fun ContractsTab(
    state: MemberDetailState,
    member: Member,
    onContracts: (String) -> Unit,
    capabilities: CareCapabilities,
    onScanContract: (() -> Unit)?,
) {
    // Listed contracts are not tappable. The "see all" row shows `member.contractCount`, which
    // need not equal the number of rows listed.
    val contracts = state.detail?.contracts.orEmpty()
    FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
        contracts.forEach { c ->
            FlexMenuRow(title = CareLogic.contractDate(c), onClick = null, subtitle = CareLogic.contractLine(c), trailingText = CareLogic.amountText(c.amount))
        }
        FlexMenuRow(title = "계약 모두 보기", onClick = { onContracts(member.id) }, trailingText = "${member.contractCount}건", showChevron = true)
    }
    // Needs both the capability and a supplied callback.
    if (capabilities.canScanContract && onScanContract != null) {
        FlexSecondaryButton(text = "계약서 스캔하기", onClick = onScanContract, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun InfoTab(state: MemberDetailState, member: Member, vm: MemberDetailViewModel, capabilities: CareCapabilities) {
    // Holds which field is being edited: "name", "phone" or any other key, which is treated as the
    // memo.
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    var releasing by rememberSaveable { mutableStateOf(false) }
    FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
        // Returns a null click for read-only users, which makes all three rows non-interactive.
        val edit: (String) -> (() -> Unit)? = { key -> if (capabilities.canWrite) ({ editing = key }) else null }
        FlexMenuRow(title = "이름", onClick = edit("name"), trailingText = member.name)
        FlexMenuRow(title = "전화번호", onClick = edit("phone"), trailingText = CareLogic.phoneText(member.phone))
        FlexMenuRow(title = "메모", onClick = edit("notes"), subtitle = member.notes.ifBlank { "없음" }, subtitleMaxLines = 4)
        // An information-only row, shown when the member is not linked.
        if (!member.linked) FlexMenuRow(title = CareLogic.NOT_JOINED, onClick = null)
    }
    if (capabilities.canRelease) {
        // Only opens the confirmation sheet; the button shows a spinner while the view model is
        // busy.
        FlexSecondaryButton(text = "내 회원에서 빼기", onClick = { releasing = true }, modifier = Modifier.fillMaxWidth(), loading = state.busy)
    }
    editing?.let { key ->
        EditTextSheet(
            title = when (key) { "name" -> "이름"; "phone" -> "전화번호"; else -> "메모" },
            initialValue = when (key) { "name" -> member.name; "phone" -> member.phone.orEmpty(); else -> member.notes },
            onConfirm = { text ->
                editing = null
                vm.saveInfo(
                    name = if (key == "name") text else member.name,
                    phone = if (key == "phone") text else member.phone.orEmpty(),
                    notes = if (key == "notes") text else member.notes,
                )
            },
            onDismiss = { editing = null },
            keyboardType = if (key == "phone") KeyboardType.Phone else KeyboardType.Text,
            singleLine = key != "notes",
        )
    }
    // Confirming calls `release()`. Once the state reports `released`, the effect near the top
    // closes the screen.
    if (releasing) {
        FlexConfirmSheet(
            title = "${member.name} 님을 내 회원에서 뺄까요?",
            message = "기록은 그대로 남아요.",
            confirmText = "빼기",
            onConfirm = { releasing = false; vm.release() },
            onDismiss = { releasing = false },
            destructive = true,
        )
    }
}

@Composable
private fun NoteEditorSheet(editor: NoteEditor, vm: MemberDetailViewModel) {
    // The chosen file goes straight to the attacher to start uploading. Without an attacher the
    // pick is ignored.
    val pick = rememberMediaPicker { uri, isVideo -> vm.attacher?.start(uri, isVideo) }
    var pickingDate by remember { mutableStateOf(false) }
    // Dismissing goes through `requestCloseEditor` rather than closing directly. A null `noteId`
    // means a new note.
    FlexBottomSheet(onDismissRequest = vm::requestCloseEditor, title = if (editor.noteId == null) "레슨 기록 쓰기" else "레슨 기록 고치기") {
        // Capped at 640dp and scrollable, so long drafts do not push the save button off the
        // sheet.
        Column(
            modifier = Modifier.padding(horizontal = FlexSheetDefaults.horizontalPadding).heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            FlexMenuRow(title = "레슨 날짜", onClick = { pickingDate = true }, trailingText = CareLogic.noteTitle(editor.lessonDate), showChevron = true)
            // Each field edit replaces one property of the draft through `editDraft`.
            FlexTextField(value = editor.practiced, onValueChange = { t -> vm.editDraft { it.copy(practiced = t) } }, label = "오늘 연습한 것", singleLine = false, modifier = Modifier.fillMaxWidth())
            FlexTextField(value = editor.comments, onValueChange = { t -> vm.editDraft { it.copy(comments = t) } }, label = "자세·스윙 코멘트", singleLine = false, modifier = Modifier.fillMaxWidth())
            FlexTextField(value = editor.homework, onValueChange = { t -> vm.editDraft { it.copy(homework = t) } }, label = "다음 숙제", singleLine = false, modifier = Modifier.fillMaxWidth())
            FlexTextField(value = editor.privateMemo, onValueChange = { t -> vm.editDraft { it.copy(privateMemo = t) } }, label = "프로 메모 (나만 봐요)", singleLine = false, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("회원에게 보이기", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Switch(checked = editor.visible, onCheckedChange = { v -> vm.editDraft { it.copy(visible = v) } })
            }
            // Only a failed upload row is tappable, and tapping it retries that upload. Every row
            // can be removed with its close icon.
            editor.media.forEach { m ->
                FlexMenuRow(
                    title = if (m.kind == "video") "영상" else "사진",
                    onClick = if (m.state == DraftMediaState.Failed) ({ vm.retryUpload(m.localId) }) else null,
                    subtitle = when (m.state) {
                        DraftMediaState.Uploading -> "올리는 중"
                        DraftMediaState.Ready -> "올렸어요"
                        DraftMediaState.Failed -> "올리지 못했어요 · 눌러서 다시 올리기"
                    },
                    trailing = { FlexIconButton(Icons.Rounded.Close, "떼기", onClick = { vm.removeMedia(m.localId) }) },
                )
            }
            // The attach button disappears once the draft holds `MEDIA_MAX` items or when there is
            // no attacher.
            if (editor.media.size < CareLogic.MEDIA_MAX && vm.attacher != null) {
                FlexSecondaryButton(text = "사진·영상 붙이기", onClick = pick, modifier = Modifier.fillMaxWidth())
            }
            editor.error?.let { InfoBanner(text = it) }
            // The button shows a spinner while `editor.saving` is set.
            FlexPrimaryButton(text = "저장", onClick = SaveNoteAction(vm), modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), loading = editor.saving)
        }
    }
    // A null date from the picker is ignored, so the lesson date is never cleared.
    if (pickingDate) {
        com.velnerio.core.ui.components.KDatePickerSheet(
            initialDate = SeoulTime.parseDate(editor.lessonDate),
            onConfirm = { d -> pickingDate = false; if (d != null) vm.editDraft { it.copy(lessonDate = d.toString()) } },
            onDismiss = { pickingDate = false },
            allowClear = false,
        )
    }
    // Shown while the editor is asking to discard. Confirming closes the editor; dismissing
    // returns to the draft.
    if (editor.askingDiscard) {
        FlexConfirmSheet(
            title = "쓰던 기록을 버릴까요?",
            message = null,
            confirmText = "버리기",
            onConfirm = vm::closeEditor,
            onDismiss = vm::keepEditing,
            dismissText = "계속 쓰기",
            destructive = true,
        )
    }
}
