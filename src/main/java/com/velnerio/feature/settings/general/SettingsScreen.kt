/*
 * Builds the general settings page: a route creates a SettingsViewModel, collects its state and
 * hands it to a stateless screen. The view model gets a lambda that measures the scans folder and
 * the database directory, so it can measure them again whenever storage is refreshed. The screen
 * stacks cards in one scrolling column: the AI account row, one card per toggle section, a storage
 * card and an about footer, each with a rising appearance index. Two saveable flags open the
 * storage sheet and the licenses sheet above the scaffold. Toggle rows read each toggle's flow,
 * show a skeleton until the first value arrives, and write changes from a coroutine.
 */
package com.velnerio.feature.settings.general

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnerio.core.ai.AiService
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.settings.AiAccountRowStatus
import com.velnerio.feature.settings.aiAccountRowStatus
import com.velnerio.feature.settings.ServerAiHooks
import com.velnerio.feature.settings.common.SettingsFormat
import com.velnerio.feature.settings.common.SettingsRowIcons
import com.velnerio.feature.settings.common.settingsGutter
import com.velnerio.feature.grip.ui.textInset
import java.io.File
import kotlinx.coroutines.launch

/**
 * 설정 라우트. 뷰모델을 만들고 상태를 모아 설정 화면에 넘긴다.
 */
@Composable
fun SettingsRoute(
    ai: AiService,
    versionName: String,
    toggles: List<SettingsToggle>,
    onBack: () -> Unit,
    onOpenAiAccount: () -> Unit,
    serverAi: ServerAiHooks? = null,
) {
    // The application context is used because the lambda below is stored inside the ViewModel,
    // which can outlive the current activity; capturing the activity context there would keep it
    // alive.
    val context = LocalContext.current.applicationContext
    val model: SettingsViewModel =
        viewModel {
            // This factory runs only when no SettingsViewModel exists yet for the current owner.
            // An existing model keeps the ai and versionName it was first built with, even if
            // later calls pass different values.
            SettingsViewModel(
                ai,
                versionName,
                {
                    // A lambda is passed instead of a result so every refreshStorage call measures
                    // again. It inspects the "scans" folder under filesDir and the directory that
                    // holds inventory.db, taken as the parent of its database path.
                    StorageInspector.inspect(
                        File(context.filesDir, "scans"),
                        context.getDatabasePath("inventory.db").parentFile
                    )
                }
            )
        }
    // 화면으로 돌아올 때마다 저장 공간을 다시 계산한다.
    androidx.lifecycle.compose.LifecycleEventEffect(
        androidx.lifecycle.Lifecycle.Event.ON_RESUME
    ) { model.refreshStorage() }
    // The lifecycle-aware collection pauses while the lifecycle is below STARTED. The ON_RESUME
    // effect above therefore pairs with it, recomputing storage each time the screen becomes
    // visible again.
    SettingsScreen(
        state = model.state.collectAsStateWithLifecycle().value,
        toggles = toggles,
        onBack = onBack,
        onOpenAiAccount = onOpenAiAccount,
        onRefreshStorage = model::refreshStorage,
        serverAi = serverAi
    )
}

@Composable
private fun SettingsScreen(
    state: SettingsUiState,
    toggles: List<SettingsToggle>,
    onBack: () -> Unit,
    onOpenAiAccount: () -> Unit,
    onRefreshStorage: () -> Unit,
    serverAi: ServerAiHooks? = null
) {
    // Both sheet flags are saveable, so an open sheet is still open after a configuration change.
    var showOpenSource by rememberSaveable { mutableStateOf(false) }
    var showStorage by rememberSaveable { mutableStateOf(false) }
    val scroll = rememberScrollState()
    val collapsing = rememberCollapsingTitleState(scroll)
    val gutter = settingsGutter()
    // 토글을 섹션별로 묶는다 — 섹션 하나가 카드 하나다.
    val sections = remember(toggles) { toggles.groupBy { it.section }.toList() }
    // 카드 등장 순서 = 카드 목록 순서(프로필→섹션들→저장 공간→앱 정보).
    var index = 0
    // The top bar reads the same scroll state as the column: its divider appears once content has
    // scrolled, and its title appears only after the page title has collapsed.
    Scaffold(
        topBar = {
            FlexTopBar(
                title = "설정",
                onBack = onBack,
                containerColor = FlexColors.grey100,
                showDivider = collapsing.isScrolled,
                titleVisible = collapsing.isCollapsed
            )
        },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars
    ) { inner ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .consumeWindowInsets(inner)
                    .verticalScroll(scroll)
                    .contentMaxWidth()
                    .padding(horizontal = gutter)
                    .padding(bottom = 32.dp),
            // 페이지 제목과 그 아래 첫 카드 사이를 다른 카드 간격과 동일하게 둔다.
            verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            horizontalAlignment = Alignment.Start
        ) {
            // This page title sits in the scroll, and the collapsing state tracks it to decide
            // when the top bar title shows.
            FlexPageTitle(title = "설정", horizontalPadding = textInset(gutter))
            AiProfileCard(
                state = state,
                onOpenAiAccount = onOpenAiAccount,
                serverAi = serverAi,
                modifier = Modifier.appearAnimation(index++, "settingsAi")
            )
            // Each section card's animation key includes the section name, so cards with different
            // section names get distinct keys.
            sections.forEach { (section, items) ->
                FlexGroupCard(
                    title = section,
                    titleStyle = FlexGroupTitleStyle.Bold,
                    modifier = Modifier.appearAnimation(index++, "settings_$section")
                ) {
                    items.forEach { ToggleRow(toggle = it) }
                }
            }
            // If the last calculation failed, opening the card also starts a recalculation; the
            // sheet opens either way and shows progress from the same state.
            StorageCard(
                storage = state.storage,
                onOpen = {
                    if (state.storage.failed) onRefreshStorage()
                    showStorage = true
                },
                modifier = Modifier.appearAnimation(index++, "settingsStorage")
            )
            // The footer uses index without incrementing because it is the last animated item.
            AboutFooter(
                versionName = state.versionName,
                onOpenLicenses = { showOpenSource = true },
                inset = textInset(gutter),
                modifier = Modifier.appearAnimation(index, "settingsAbout")
            )
        }
    }
    // Sheets are drawn outside the Scaffold but read the same state, so a refresh started from the
    // sheet updates its contents in place.
    if (showStorage) {
        StorageSheet(
            storage = state.storage,
            onRefresh = onRefreshStorage,
            onDismiss = { showStorage = false }
        )
    }
    if (showOpenSource) OpenSourceSheet(onDismiss = { showOpenSource = false })
}

/**
 * AI 계정 행. 서버 AI 훅이 있으면 그 제목과 상태를, 없으면 로컬 계정 상태를 보여 준다.
 */
@Composable
private fun AiProfileCard(
    state: SettingsUiState,
    onOpenAiAccount: () -> Unit,
    serverAi: ServerAiHooks?,
    modifier: Modifier = Modifier
) {
    // With server hooks, the status text comes from serverAi.status() and is never flagged for
    // attention. Otherwise it is derived from the local account state and may be null while
    // loading.
    val status: AiAccountRowStatus? =
        if (serverAi != null) AiAccountRowStatus(serverAi.status(), false) else aiAccountRowStatus(state.account)
    val title = serverAi?.title ?: "AI 계정"
    // Horizontal padding is zero so the row's press shape spans the card's full width, while the
    // row adds cardPadding itself.
    FlexGroupCard(modifier = modifier, contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .flexClickable(
                        onClick = onOpenAiAccount,
                        pressedScale = 0.98f,
                        onClickLabel = "$title 열기",
                        shape = FlexShapeTokens.rowPress
                    )
                    .heightIn(min = 76.dp)
                    .padding(
                        start = FlexV3.cardPadding,
                        top = 10.dp,
                        end = FlexV3.cardPadding,
                        bottom = 10.dp
                    ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier =
                    Modifier
                        .size(48.dp)
                        .background(FlexColors.grey100, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon3D(SettingsRowIcons.Ai, size = 28.dp)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = FlexV3.menuTitle.copy(fontWeight = FontWeight.Bold),
                    color = FlexColors.grey900
                )
                Spacer(Modifier.height(2.dp))
                // A null status shows the loading message; the orange color is used only when
                // needsAttention is exactly true.
                Text(
                    text = status?.text ?: "연결 상태를 불러오는 중이에요",
                    style =
                        MaterialTheme.typography.bodyMedium.copy(
                            fontSize = FlexV3.menuTrailing.fontSize,
                            lineHeight = FlexV3.menuTrailing.lineHeight
                        ),
                    color = if (status?.needsAttention == true) FlexColors.orange600 else FlexColors.grey600
                )
            }
            Spacer(Modifier.width(8.dp))
            // The chevron has no description because the whole row already carries the click
            // label.
            Icon(
                imageVector = FlexIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = FlexColors.grey400
            )
        }
    }
}

/**
 * 설정 토글 행. 제목(또는 제목+부제)과 스위치로 이뤄지며, 행 전체를 눌러 값을 바꾼다.
 */
@Composable
private fun ToggleRow(toggle: SettingsToggle) {
    // An initial value of null distinguishes "not read yet" from false, which drives the skeleton
    // and the disabled state below.
    val checked by toggle.checked.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    // While loading, current falls back to false, but clicks are disabled then, so !current is
    // never sent from a placeholder.
    val current = checked ?: false
    val subtitle = toggle.subtitle
    // The click sends the opposite of the value shown at click time from a coroutine. The switch
    // changes only when the flow emits the stored value, not optimistically.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .flexClickable(
                    onClick = { scope.launch { toggle.onCheckedChange(!current) } },
                    enabled = checked != null,
                    pressedScale = 0.98f,
                    role = Role.Switch,
                    shape = FlexShapeTokens.rowPress
                )
                .semantics {
                    // The row reports itself as a Switch with the current on/off state, since the
                    // inner Switch takes no input.
                    toggleableState = ToggleableState(current)
                }.heightIn(min = if (subtitle.isNullOrBlank()) FlexV3.menuRowHeight else 64.dp)
                .padding(start = FlexV3.cardPadding, top = 6.dp, end = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = toggle.title,
                style = if (subtitle.isNullOrBlank()) FlexV3.menuTitle else FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold),
                color = FlexColors.grey900
            )
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    style =
                        MaterialTheme.typography.bodyMedium.copy(
                            fontSize = FlexV3.menuTrailing.fontSize,
                            lineHeight = FlexV3.menuTrailing.lineHeight
                        ),
                    color = FlexColors.grey600
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // 값을 읽기 전(null)에는 스위치 자리에 같은 크기의 스켈레톤을 둔다.
        if (checked == null) {
            // The skeleton matches the switch's size, so the row does not shift when the value
            // arrives.
            SkeletonBlock(
                width = 52.dp,
                height = 32.dp,
                radius = 16.dp // pill = 높이의 절반
            )
        } else {
            // With onCheckedChange set to null the switch is display-only, so a tap is handled
            // once, by the row.
            Switch(
                checked = current,
                onCheckedChange = null, // 클릭은 행 전체가 받는다.
                colors = SwitchDefaults.colors(checkedThumbColor = FlexColors.white, checkedTrackColor = FlexColors.blue500, checkedBorderColor = FlexColors.blue500, uncheckedThumbColor = FlexColors.white, uncheckedTrackColor = FlexColors.grey300, uncheckedBorderColor = FlexColors.grey300)
            )
        }
    }
}

/**
 * 데이터 카드. 저장 공간 행 하나로 현재 용량을 보여 주고, 누르면 상세를 연다.
 */
@Composable
private fun StorageCard(
    storage: StorageUi,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The subtitle checks in order: a present report wins even if failed is also set, then the
    // failure retry text, then the calculating text.
    val report = storage.report
    FlexGroupCard(modifier = modifier, title = "데이터", titleStyle = FlexGroupTitleStyle.Bold) {
        FlexMenuRow(
            title = "저장 공간",
            subtitle = when {
                report != null -> storageSubtitle(report)
                // 읽기 전엔 0B 를 꾸며 보이지 않는다.
                storage.failed -> "계산하지 못했어요 · 눌러서 다시 계산할게요"
                else -> "사용 중인 공간을 계산하고 있어요"
            },
            onClick = onOpen,
            trailingText = report?.let { SettingsFormat.bytes(it.totalBytes) },
            trailing = if (report == null && !storage.failed) {
                { SkeletonBlock(width = 48.dp, height = 16.dp, radius = 8.dp) }
            } else null,
            showChevron = true
        )
    }
}

/** 저장 공간 행의 부제. */
fun storageSubtitle(report: StorageReport): String = if (report.originalFiles > 0) {
    "스캔 원본 ${SettingsFormat.count(report.originalFiles)} · 기록 데이터"
} else "아직 저장된 스캔이 없어요"

private const val OPEN_SOURCE_LICENSES_DESCRIPTION: String = "오픈소스 라이선스 보기"

/** 앱 정보 푸터: 버전, 오픈소스 라이선스 링크, 개인용 앱 안내. */
@Composable
private fun AboutFooter(
    versionName: String,
    onOpenLicenses: () -> Unit,
    inset: Dp,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(top = 10.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A blank version name is shown as "-".
        Text(
            text = "앱 버전 ${if (versionName.isBlank()) "-" else versionName} · 개인용 앱",
            modifier = Modifier.padding(horizontal = inset),
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey500
        )
        // The outer padding is inset minus 6dp and the inner padding is 6dp, so the text lines up
        // with the other lines while the press area reaches 6dp wider. For example, an inset of
        // 20dp gives 14 + 6 = 20. coerceAtLeast keeps the padding from going negative, which
        // padding does not accept. heightIn gives a 40dp tap height.
        Text(
            text = OPEN_SOURCE_LICENSES_DESCRIPTION,
            color = FlexColors.grey500,
            style = MaterialTheme.typography.bodySmall.copy(textDecoration = TextDecoration.Underline),
            modifier =
                Modifier
                    .padding(horizontal = (inset - 6.dp).coerceAtLeast(0.dp))
                    .flexClickable(
                        onClick = onOpenLicenses,
                        pressedScale = 0.96f,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 6.dp, vertical = 11.dp)
        )
        // This is static text; it states that records and scans are kept only on this phone.
        Text(
            text = "골프 매장 운영을 돕기 위해 만든 개인용 앱이라 스토어에 출시하지 않아요. 기록과 스캔은 이 휴대폰에만 저장돼요.",
            modifier = Modifier.padding(horizontal = inset),
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey400
        )
    }
}
