/*
 * Renders the AI settings page in one of two modes chosen by isAdmin: an admin view with the
 * shared key, this month's usage and per-role limits, or a member view with a shared-key notice
 * and the member's own spending. ServerAiRoute reads two state flows from a view model and shows
 * the model's messages in a snackbar. It keeps only two pieces of UI state itself, the delete
 * confirmation flag and an encoded limit-edit spec. The cards hold no state of their own and pass
 * user actions back to the view model through callbacks. KeySheet holds the typed key locally and
 * uses two clipboard helpers to paste the key and to wipe it again on save.
 */
package com.velnerio.feature.account.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.AnalysisQuality
import com.velnerio.core.ai.ui.serverReasonText
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.model.AiKeyInfo
import com.velnerio.core.server.model.AiKeyTest
import com.velnerio.core.server.model.AiKeyTestText
import com.velnerio.core.server.model.AiLimit
import com.velnerio.core.server.model.AiUsage
import com.velnerio.core.server.model.MyAiStatus
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexButtonSize
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.EditTextSheet
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.account.admin.ServerQualityCard
import com.velnerio.feature.account.common.AccountPage
import com.velnerio.feature.account.common.AccountText
import com.velnerio.feature.account.common.CheckRow
import com.velnerio.feature.account.common.LastFourVisible

/** AI 설정 — 본인 모드는 공용 키 상태와 내 사용 금액, 관리자 모드는 키·한도·사용량. */
@Composable
fun ServerAiRoute(
    auth: AuthRepository,
    admin: AdminRepository,
    ai: AiService,
    isAdmin: Boolean,
    onBack: () -> Unit,
    /** 분석 정확도를 서버에서 다룰 때 쓰는 클라이언트.
     *  null이면 기기 로컬 목록으로 대신한다. */
    server: ServerClient? = null,
) {
    // The key includes isAdmin, so the admin and member views get separate view model instances in
    // the same store. The factory lambda runs only when an instance is first created, so later
    // changes to auth, admin or ai do not rebuild an existing model.
    val model: ServerAiViewModel = viewModel(key = "server-ai-$isAdmin") {
        ServerAiViewModel(auth, admin, ai, isAdmin)
    }
    // Both flows are collected only while the lifecycle is at least STARTED, so state updates
    // pause while the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    val aiState by model.aiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var deleteConfirmOpen by rememberSaveable { mutableStateOf(false) }
    /** 한도 편집 시트 — "roleId:DAILY|MONTHLY", null은 닫힘. */
    var limitEdit by rememberSaveable { mutableStateOf<String?>(null) }

    // Keyed on the model, so collection restarts only if the model instance changes. showSnackbar
    // suspends until the snackbar is dismissed, so later messages wait in the flow behind the one
    // being shown.
    LaunchedEffect(model) {
        model.messages.collect { snackbar.showSnackbar(it) }
    }

    AccountPage(
        title = "AI 설정",
        subtitle = if (isAdmin) "공용 키와 한도, 사용 금액을 관리해요" else null,
        onBack = onBack,
        snackbarHostState = snackbar,
    ) {
        // The error banner sits above everything else and is shown even while loading. Its action
        // calls model.load again.
        state.error?.let {
            InfoBanner(
                text = it,
                tone = BannerTone.Warning,
                actionText = "다시 불러오기",
                onAction = model::load,
            )
        }
        // Loading takes precedence over both modes: the skeletons replace the admin and member
        // cards, but the quality section below is still rendered.
        if (state.loading) {
            FlexSkeletonCard(rows = 2)
            FlexSkeletonCard(rows = 3)
        } else if (isAdmin) {
            // Before settings arrive, the card gets AiKeyInfo() with its default fields, so the
            // key card renders without waiting for settings.
            KeyCard(
                key = state.settings?.key ?: AiKeyInfo(),
                keyTest = state.keyTest,
                testing = state.testingKey,
                onPut = model::openKeySheet,
                onTest = model::testKey,
                onDelete = { deleteConfirmOpen = true },
            )
            // Each card appears only once its own part of the state is non-null, so the usage and
            // limits cards can show up at different times.
            state.usage?.let { UsageCard(it) }
            // onEdit packs the role and the enum name into one saveable string, such as
            // "staff:MONTHLY", so an open limit sheet survives recreation of the screen.
            state.settings?.let { settings ->
                LimitsCard(
                    limits = settings.limits.roles,
                    saving = state.savingLimits,
                    onEdit = { role, field -> limitEdit = "$role:${field.name}" },
                )
            }
        } else {
            SharedKeyCard()
            state.mine?.let { MyUsageCard(it) }
        }
        // With no server client, every user gets the local quality picker. With a client, only
        // admins see the server-backed card, and members see no quality section at all.
        if (server == null) {
            QualityCard(quality = aiState.quality, onSelect = model::setQuality)
        } else if (isAdmin) {
            ServerQualityCard(server, snackbar)
        }
    }

    // replacing is true only when settings are loaded and the key is set. Null settings give
    // false, so the sheet shows the "put key" title.
    if (state.keySheetOpen) {
        KeySheet(
            replacing = state.settings?.key?.set == true,
            saving = state.savingKey,
            error = state.keyError,
            onSave = model::saveKey,
            onDismiss = model::closeKeySheet,
        )
    }
    // The confirmation flag is cleared before deleteKey is called, so the sheet closes whatever
    // the model does next.
    if (deleteConfirmOpen) {
        FlexConfirmSheet(
            title = "AI 키를 지울까요?",
            message = "지우면 새 키를 넣기 전까지 모두 AI를 쓸 수 없어요.",
            confirmText = "지우기",
            destructive = true,
            onConfirm = {
                deleteConfirmOpen = false
                model.deleteKey()
            },
            onDismiss = { deleteConfirmOpen = false },
        )
    }
    // Parsing "staff:MONTHLY" gives roleId "staff" and fieldName "MONTHLY". A spec without a colon
    // uses the whole string as roleId with "DAILY". An unknown field name also falls back to
    // DAILY.
    limitEdit?.let { spec ->
        val (roleId, fieldName) = spec.split(':').let { it[0] to it.getOrElse(1) { "DAILY" } }
        val field = LimitField.entries.firstOrNull { it.name == fieldName } ?: LimitField.DAILY
        // current is null when settings are not loaded or the role has no entry in the map.
        val current = state.settings?.limits?.roles?.get(roleId)?.let {
            if (field == LimitField.DAILY) it.dailyKrw else it.monthlyKrw
        }
        // A null, zero or negative limit opens as an empty field, so the "no limit" placeholder
        // shows. The filter keeps at most nine digits, for example "150000000", which validate
        // then rejects because it is over 100,000,000. On confirm, an empty field reaches
        // saveRoleLimit as null and "0" reaches it as 0L. The sheet closes before the save starts.
        EditTextSheet(
            title = "${AccountText.roleLabel(roleId)} " +
                if (field == LimitField.DAILY) "하루 한도" else "한 달 한도",
            initialValue = current?.takeIf { it > 0 }?.toString() ?: "",
            placeholder = "제한 없음",
            supportingText = "비우거나 0이면 제한이 없어요.",
            suffix = "원",
            subtitle = "한 사람이 쓸 수 있는 금액이에요.",
            confirmText = "저장",
            keyboardType = KeyboardType.Number,
            inputFilter = { it.filter(Char::isDigit).take(9) },
            validate = { v -> if ((v.toLongOrNull() ?: 0L) > 100_000_000L) "1억 원까지 넣을 수 있어요" else null },
            onConfirm = { v ->
                limitEdit = null
                model.saveRoleLimit(roleId, field, v.toLongOrNull())
            },
            onDismiss = { limitEdit = null },
        )
    }
}

// region 관리자

@Composable
private fun KeyCard(
    key: AiKeyInfo,
    keyTest: AiKeyTest?,
    testing: Boolean,
    onPut: () -> Unit,
    onTest: () -> Unit,
    onDelete: () -> Unit,
) {
    // The card shows the key's status, the last connection test, and the actions that are possible
    // for the current key state.
    FlexGroupCard(title = "공용 AI 키", titleStyle = FlexGroupTitleStyle.Bold) {
        FlexMenuRow(
            title = if (key.set) "키가 들어 있어요" else "아직 키가 없어요",
            onClick = null,
            subtitle = if (key.set) {
                // Any null part is dropped, and the rest are joined with " · ". For example, last4
                // "1234" and a blank setter name give "끝자리 1234 · <date>". If every part is null,
                // the subtitle becomes null instead of an empty line.
                listOfNotNull(
                    key.last4?.let { "끝자리 $it" },
                    AccountText.date(key.setAt),
                    key.setByName?.takeIf { it.isNotBlank() }?.let { "$it 님" },
                ).joinToString(" · ").ifEmpty { null }
            } else {
                "키를 넣으면 직원·프로가 이 키로 AI를 써요"
            },
            icon3d = FlexImages.flatKey,
            iconStyle = FlexRowIconStyle.Plain,
            subtitleMaxLines = 2,
        )
        // The test result is shown only while a key is set. It is green when ok and red otherwise,
        // and the time part becomes an empty string if dateTime returns null.
        if (key.set && keyTest != null) {
            Text(
                text = AiKeyTestText.last(keyTest, AccountText.dateTime(keyTest.at) ?: ""),
                modifier = Modifier.padding(horizontal = FlexV3.cardPadding, vertical = 4.dp),
                color = if (keyTest.ok) FlexColors.green600 else FlexColors.red500,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexV3.cardPadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With a key, three equal-width buttons share the row. The test button is disabled
            // while a test is running so it cannot start twice. Without a key, one primary button
            // fills the row.
            if (key.set) {
                FlexSecondaryButton(
                    text = "키 바꾸기",
                    onClick = onPut,
                    modifier = Modifier.weight(1f),
                    size = FlexButtonSize.Medium,
                )
                FlexSecondaryButton(
                    text = if (testing) "확인 중" else "연결 확인",
                    onClick = onTest,
                    enabled = !testing,
                    loading = testing,
                    modifier = Modifier.weight(1f),
                    size = FlexButtonSize.Medium,
                )
                FlexSecondaryButton(
                    text = "지우기",
                    onClick = onDelete,
                    contentColor = FlexColors.red500,
                    modifier = Modifier.weight(1f),
                    size = FlexButtonSize.Medium,
                )
            } else {
                FlexPrimaryButton(
                    text = "키 넣기",
                    onClick = onPut,
                    modifier = Modifier.weight(1f),
                    size = FlexButtonSize.Medium,
                )
            }
        }
        Text(
            text = "키는 가게 서버에만 잠가 두고 이 휴대폰에는 남기지 않아요.",
            modifier = Modifier.padding(horizontal = FlexV3.cardPadding, vertical = 6.dp),
            color = FlexColors.grey500,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun UsageCard(usage: AiUsage) {
    // The card shows this month's total followed by two breakdown lists, each sorted from highest
    // to lowest amount.
    FlexGroupCard(title = "이번 달 사용 금액", titleStyle = FlexGroupTitleStyle.Bold) {
        Text(
            text = AccountText.won(usage.totalKrw),
            modifier = Modifier.padding(horizontal = FlexV3.cardPadding, vertical = 4.dp),
            color = FlexColors.grey900,
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
        )
        Text(
            text = "예상 금액이에요. 실제 청구는 Anthropic 콘솔에서 확인해요.",
            modifier = Modifier.padding(horizontal = FlexV3.cardPadding),
            color = FlexColors.grey500,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // The empty notice appears only when both breakdowns are empty. If either list has rows,
        // its own section shows instead.
        if (usage.byUser.isEmpty() && usage.byFeature.isEmpty()) {
            FlexMenuRow(title = "이번 달에는 아직 쓴 사람이 없어요", onClick = null)
        }
        if (usage.byUser.isNotEmpty()) {
            SubTitle("사람별")
            // sortedByDescending returns a new sorted list and is stable, so users with equal
            // amounts keep the server's order. A blank name is shown as a fixed label.
            usage.byUser.sortedByDescending { it.krw }.forEach { row ->
                FlexMenuRow(
                    title = row.name.ifBlank { "이름 없음" },
                    onClick = null,
                    subtitle = "${row.requests}번",
                    trailingText = AccountText.won(row.krw),
                    trailingTextColor = FlexColors.grey900,
                )
            }
        }
        if (usage.byFeature.isNotEmpty()) {
            SubTitle("기능별")
            usage.byFeature.sortedByDescending { it.krw }.forEach { row ->
                FlexMenuRow(
                    title = AccountText.feature(row.feature),
                    onClick = null,
                    subtitle = "${row.requests}번",
                    trailingText = AccountText.won(row.krw),
                    trailingTextColor = FlexColors.grey900,
                )
            }
        }
    }
}

@Composable
private fun LimitsCard(
    limits: Map<String, AiLimit>,
    saving: Boolean,
    onEdit: (String, LimitField) -> Unit,
) {
    // The card lists one row per limit field for each role.
    FlexGroupCard(title = "역할별 한도", titleStyle = FlexGroupTitleStyle.Bold) {
        // The roles are fixed in this order. Roles in the map under other ids are not shown, and a
        // missing role passes null to AccountText.limit.
        for (roleId in listOf("member", "staff", "pro")) {
            val limit = limits[roleId]
            for (field in LimitField.entries) {
                val value = if (field == LimitField.DAILY) limit?.dailyKrw else limit?.monthlyKrw
                // For example, if LimitField has two entries, there are three roles times two
                // fields, which gives six rows. While a save is in progress, onClick is null, so
                // no row opens the editor.
                FlexMenuRow(
                    title = "${AccountText.roleLabel(roleId)} · " +
                        if (field == LimitField.DAILY) "하루" else "한 달",
                    trailingText = AccountText.limit(value),
                    onClick = if (saving) null else ({ onEdit(roleId, field) }),
                    showChevron = true,
                )
            }
        }
        Text(
            text = "관리자는 한도가 없어요. 한도를 다 쓰면 그날(그달)은 AI를 쓸 수 없어요.",
            modifier = Modifier.padding(horizontal = FlexV3.cardPadding, vertical = 6.dp),
            color = FlexColors.grey500,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// endregion

// region 본인

@Composable
private fun SharedKeyCard() {
    // 그룹 헤더 없이 공용 키 안내만 보인다.
    FlexGroupCard {
        ComposableSingletonsServerAiScreenKt.sharedKeyInfoRow(this)
    }
}

@Composable
private fun MyUsageCard(status: MyAiStatus) {
    // The warning banner is added above the card only when the server reports AI as unavailable,
    // with the reason turned into text. The usage rows show in both cases.
    if (!status.available) {
        InfoBanner(serverReasonText(status.reason), tone = BannerTone.Warning)
    }
    // Today's and this month's spending are each shown next to their own limit.
    FlexGroupCard(title = "내 사용 금액", titleStyle = FlexGroupTitleStyle.Bold) {
        FlexMenuRow(
            title = "오늘",
            onClick = null,
            subtitle = "하루 한도 ${AccountText.limit(status.dailyLimitKrw)}",
            trailingText = AccountText.won(status.todayKrw),
            trailingTextColor = FlexColors.grey900,
        )
        FlexMenuRow(
            title = "이번 달",
            onClick = null,
            subtitle = "한 달 한도 ${AccountText.limit(status.monthlyLimitKrw)}",
            trailingText = AccountText.won(status.monthKrw),
            trailingTextColor = FlexColors.grey900,
        )
    }
}

@Composable
private fun QualityCard(quality: AnalysisQuality, onSelect: (AnalysisQuality) -> Unit) {
    // The card shows one row per AnalysisQuality entry, and a row is checked when its entry equals
    // the current quality.
    FlexGroupCard(title = "분석 정확도", titleStyle = FlexGroupTitleStyle.Bold) {
        Column(Modifier.padding(horizontal = 12.dp)) {
            for (item in AnalysisQuality.entries) {
                // Tapping any row, even the one already checked, calls onSelect with that entry.
                CheckRow(
                    label = item.label,
                    checked = item == quality,
                    onCheckedChange = { onSelect(item) },
                    supporting = item.description,
                )
            }
        }
    }
}

// endregion

@Composable
private fun SubTitle(text: String) {
    // This is the section label used inside UsageCard, padded to line up with the card's rows.
    Text(
        text = text,
        modifier = Modifier.padding(
            start = FlexV3.cardPadding, top = 8.dp,
            end = FlexV3.cardPadding, bottom = 2.dp,
        ),
        color = FlexColors.grey600,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun KeySheet(
    replacing: Boolean,
    saving: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // This is plain remember, not rememberSaveable, so the typed key is not written to saved state
    // and starts empty each time the sheet is composed anew.
    var value by remember { mutableStateOf("") }
    val context = LocalContext.current
    // 저장할 때 클립보드에 같은 키가 남아 있으면 함께 비운다.
    val saveAndClear = {
        clearClipboardIfHolds(context, value)
        onSave(value)
    }
    // The sheet collects a new or replacement key. The button and the keyboard's Done action both
    // go through saveAndClear.
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = if (replacing) "AI 키 바꾸기" else "AI 키 넣기",
        subtitle = "Anthropic 콘솔에서 만든 키를 넣어 주세요. 서버가 맞는 키인지 확인해요.",
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
        ) {
            // The field trims every edit, so value never has leading or trailing whitespace. This
            // matches the trimmed clipboard text that clearClipboardIfHolds compares it with.
            FlexTextField(
                value = value,
                onValueChange = { value = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                label = "API 키",
                leadingIcon = Icons.Rounded.Key,
                supportingText = error ?: "끝 4자리만 보여요. 이 휴대폰에는 저장하지 않아요.",
                isError = error != null,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(onDone = { saveAndClear() }),
                enabled = !saving,
                trailingIcon = if (value.isEmpty()) {
                    {
                        // The paste button shows only while the field is empty. If the clipboard
                        // cannot be read, value stays as it is.
                        FlexPillButton(
                            text = "붙여넣기",
                            onClick = {
                                val clipped = readClipboardText(context)
                                if (clipped != null) value = clipped.trim()
                            },
                            enabled = !saving,
                            style = FlexPillStyle.Blue,
                        )
                    }
                } else null,
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                visualTransformation = LastFourVisible,
            )
            Spacer(Modifier.height(20.dp))
            // The button is disabled while the key is blank or a save is in progress, and it shows
            // a spinner while saving.
            FlexPrimaryButton(
                text = "저장",
                onClick = saveAndClear,
                enabled = value.isNotBlank() && !saving,
                loading = saving,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
            )
        }
    }
}

/** 클립보드 첫 항목을 텍스트로 읽는다. 읽을 수 없으면 null. */
private fun readClipboardText(context: Context): String? {
    // runCatching turns any exception from the clipboard service into null. The inner return null
    // statements leave the function directly, because runCatching is inline. coerceToText also
    // turns non-text clip items, such as URIs, into text.
    return runCatching {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return null
        val item = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0) ?: return null
        item.coerceToText(context)?.toString()
    }.getOrNull()
}

/** 클립보드 첫 항목이 넣은 키와 같으면 클립보드를 비운다. 실패는 무시한다. */
private fun clearClipboardIfHolds(context: Context, key: String) {
    // An empty key never matches anything, so the clipboard is not touched.
    if (key.isEmpty()) return
    runCatching {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        val item = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0) ?: return
        // The clip text is trimmed the same way the field trims its input. A key that was pasted
        // with surrounding spaces still matches.
        val text = item.coerceToText(context)?.toString()?.trim() ?: return
        if (text == key) {
            // clearPrimaryClip exists only from API 28 onward. Any failure on either path is
            // swallowed by runCatching.
            if (Build.VERSION.SDK_INT >= 28) {
                clipboard.clearPrimaryClip()
            } else {
                // API 28 미만: 빈 텍스트로 덮어써 비운다.
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }
    }
}
