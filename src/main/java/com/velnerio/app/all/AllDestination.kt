/*
 * Builds the "All" menu screen: a composable gathers home view-model state, the signed-in account
 * and shell badges, and hands them to two pure builders that turn the features and permissions
 * into shortcut tiles and list rows. When there is no signed-in user, the server info is null and
 * both builders fall back to local-only rows. Taps on any row go through `openRow`, which either
 * switches tab, pushes a route through `open`, starts voice listening, or opens the privacy sheet.
 * The sheet's visibility and the search query are saveable state owned by `AllDestination` and
 * passed down to `AllScreen`.
 */
package com.velnerio.app.all

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnerio.app.AppContainer
import com.velnerio.app.home.HomeLogic
import com.velnerio.app.home.HomeViewModel
import com.velnerio.app.home.rememberTabLink
import com.velnerio.app.navigation.navigateSafely
import com.velnerio.app.shell.Badges
import com.velnerio.app.shell.ShellHost
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.account.AccessLogRoute
import com.velnerio.feature.account.AccountFeature
import com.velnerio.feature.account.BackupsRoute
import com.velnerio.feature.account.LinkReviewsRoute
import com.velnerio.feature.account.MyAccountRoute
import com.velnerio.feature.account.PeopleRoute
import com.velnerio.feature.account.ServerAiRoute
import com.velnerio.feature.account.TrashRoute
import com.velnerio.feature.account.common.AccountText
import com.velnerio.feature.care.TemplatesRoute
import com.velnerio.feature.chat.ChatAdminRoute
import com.velnerio.feature.contract.ContractFeature
import com.velnerio.feature.contract.ContractHomeRoute
import com.velnerio.feature.grip.GripCatalogRoute
import com.velnerio.feature.grip.GripCatalogSearchRoute
import com.velnerio.feature.grip.GripFeature
import com.velnerio.feature.grip.GripQuizRoute
import com.velnerio.feature.inventory.InventoryFeature
import com.velnerio.feature.inventory.InventoryHomeRoute
import com.velnerio.feature.inventory.InventoryStockRoute
import com.velnerio.feature.lesson.LessonSettingsRoute
import com.velnerio.feature.lesson.LessonsAllRoute
import com.velnerio.feature.migration.MigrationRoute
import com.velnerio.feature.settings.aiAccountRowStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Composable
fun AllDestination(
    container: AppContainer,
    navController: NavHostController,
    entry: NavBackStackEntry,
    shell: ShellHost? = null,
) {
    // The factory lambda runs only when the current ViewModelStoreOwner holds no HomeViewModel
    // yet, so the features and AI service are read once per owner.
    val homeVm: HomeViewModel = viewModel {
        HomeViewModel(container.features, container.aiService)
    }
    // Both flows are collected only while the lifecycle is at least STARTED; `aiState` and
    // `summaries` feed `allEntries` and act as keys for its `remember`.
    val aiState by homeVm.aiState.collectAsStateWithLifecycle()
    val summaries by homeVm.summaries.collectAsStateWithLifecycle()
    // One snackbar host is shared by `open`, which shows failures on it, and by `AllScreen`, which
    // displays it.
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // `rememberSaveable` keeps the query and the sheet flag across configuration changes and
    // saved-state restoration.
    var query by rememberSaveable { mutableStateOf("") }
    var privacyOpen by rememberSaveable { mutableStateOf(false) }

    // Keyed on Unit, so the credit refresh runs once each time this destination enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { homeVm.refreshCreditIfStale() }

    // Navigation is ignored unless this back-stack entry is RESUMED, so taps during a transition
    // do nothing. When `navigateSafely` returns false, a snackbar is launched in the remembered
    // scope. The lambda is rebuilt only when the entry, controller or scope changes.
    val open: (Any) -> Unit = remember(entry, navController, scope) {
        { route ->
            if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !navController.navigateSafely(route))
                scope.launch { showUnavailableSnackbar(snack) }
        }
    }
    // `openRow` calls `tab` with a tab key and a fallback route; it is built over `open`.
    val tab = rememberTabLink(open)
    // A null account feature leaves `signedIn` and `serverInfo` null, which switches both builders
    // to their local branches.
    val remote = container.accountFeature
    // `signedInUser` is composable and collects the auth state, so a sign-in or sign-out
    // recomposes this screen and rebuilds the server info.
    val signedIn = remote?.let { signedInUser(it) }
    // Without a shell or controller, a remembered flow holding `Badges.None` is collected instead,
    // so the badge counts read below always come from some flow.
    val badges by (shell?.controller?.badges
        ?: remember { MutableStateFlow(Badges.None) }).collectAsStateWithLifecycle()
    // The first argument is whether the user holds `people.manage`. The mode key is "staff" when
    // the shell has no mode, so staff-only rows then depend on permissions alone.
    val serverInfo = signedIn?.let {
        AllServerInfo(
            it.has("people.manage"),
            shell?.mode?.key ?: "staff",
            it.permissions.toSet(),
            it.isAdmin,
            badges.linkReviews,
            badges.roleRequests,
            shell?.mode?.menus,
        )
    }
    // The tile list is recomputed whenever either key differs from its previous value by equality.
    val tiles = remember(container.features, serverInfo) { allTiles(container.features, serverInfo) }
    // The entries also depend on the summaries and the AI state, because trailing texts and the AI
    // row status come from them. The literal is shown as the version row's text.
    val entries = remember(container.features, summaries, aiState, serverInfo) {
        allEntries(container.features, summaries, aiState, "4.0.1", serverInfo)
    }
    // Dispatches on the row's action. Voice repeats the RESUMED check itself because it does not
    // go through `open`.
    val openRow: (AllEntry) -> Unit = { row ->
        when (val action = row.action) {
            is AllAction.Tab -> tab(action.tabKey, action.fallback)
            is AllAction.Push -> open(action.route)
            AllAction.Voice -> if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                container.assistant.startListening()
            }
            // Setting this flag is what shows the privacy sheet below; it is reached only from the
            // local-only privacy row.
            AllAction.Privacy -> privacyOpen = true
            // Used by the version row, so tapping it has no effect.
            AllAction.None -> Unit
        }
    }
    // A header exists only for a signed-in user; otherwise `AllScreen` receives null.
    val header: (@Composable () -> Unit)? = signedIn?.let { user ->
        @Composable {
            // Remembered on `open` so the card gets the same click lambda across recompositions
            // while `open` is unchanged.
            val openAccount = remember(open) { { open(MyAccountRoute) } }
            AccountHeaderCard(user, openAccount)
        }
    }
    AllScreen(
        query = query,
        onQueryChange = { query = it },
        tiles = tiles,
        entries = entries,
        snackbarHostState = snack,
        onOpen = openRow,
        onOpenSettings = { open(AppRoutes.Settings) },
        header = header,
    )
    // The sheet stays in composition while `privacyOpen` is true. Both dismissal paths set it back
    // to false.
    if (privacyOpen) {
        FlexBottomSheet(
            onDismissRequest = { privacyOpen = false },
            title = "기록은 이 휴대폰에만 저장돼요",
        ) {
            Column(
                modifier = Modifier.padding(horizontal = FlexSheetDefaults.horizontalPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "스캔한 서류와 입고·계약 기록은 이 휴대폰 안에만 보관돼요. AI로 읽을 때만 그 서류 이미지가 연결한 AI로 보내지고, 다른 곳에는 저장되지 않아요.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = FlexColors.grey700,
                )
                Spacer(Modifier.height(24.dp))
                // The flag is cleared inside the sheet scope's `hideThen` callback rather than
                // directly, unlike `onDismissRequest`.
                FlexPrimaryButton(
                    text = "확인",
                    onClick = { this@FlexBottomSheet.hideThen { privacyOpen = false } },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                )
            }
        }
    }
}

/**
 * The member feature is found by its id rather than by type, unlike the inventory, contract and
 * grip lookups.
 */
private fun memberFeature(features: List<FeatureEntry>): FeatureEntry? =
    features.firstOrNull { it.id == "member" }

/**
 * Returns null for any auth state other than SignedIn.
 */
@Composable
private fun signedInUser(account: AccountFeature): User? =
    (account.auth.state.collectAsStateWithLifecycle().value as? AuthState.SignedIn)?.user

/**
 * A blank user name falls back to the "내 계정" label; the subtitle joins the role text with the same
 * label.
 */
@Composable
private fun AccountHeaderCard(user: User, onOpen: () -> Unit) {
    FlexGroupCard {
        FlexMenuRow(
            title = user.name.ifBlank { "내 계정" },
            icon3d = FlexImages.flatMember,
            subtitle = "${AccountText.rolesText(user.roles)} · 내 계정",
            showChevron = true,
            iconStyle = FlexRowIconStyle.Plain,
            onClick = onOpen,
        )
    }
}

// Shortcut tiles shown above the list, gated by the same permissions as the list rows.
private fun allTiles(features: List<FeatureEntry>, server: AllServerInfo? = null): List<AllEntry> = buildList {
    // A null server means no signed-in account, so a present feature is shown. Otherwise it needs
    // the matching read permission, or `showsGrip` for grip.
    val inventory = features.firstOrNull { it is InventoryFeature }
        ?.takeIf { server == null || server.has("inventory.read") }
    val contract = features.firstOrNull { it is ContractFeature }
        ?.takeIf { server == null || server.has("contract.read") }
    val grip = features.firstOrNull { it is GripFeature }
        ?.takeIf { server == null || server.showsGrip }
    // Order of `add` calls is the tile order. For example, signed out with only inventory
    // installed, the result is four tiles: inventory add, inventory calendar, voice and AI
    // account.
    if (inventory != null) {
        add(AllEntry("tile-inv-add", AllSection.Inventory, "재고 추가", FlexImages.flatInventory,
            PastelTone.Orange.container, AllAction.Push(HomeLogic.quickActionRoute(inventory))))
    }
    // The contract scan tile also needs `showsContractScan`, while the contract calendar tile
    // below needs only the read gate.
    if (contract != null && (server == null || server.showsContractScan)) {
        add(AllEntry("tile-ct-add", AllSection.Contract, "계약서 추가", FlexImages.flatScan,
            PastelTone.Blue.container, AllAction.Push(HomeLogic.quickActionRoute(contract))))
    }
    if (grip != null) {
        add(AllEntry("tile-grip-quiz", AllSection.Grip, "그립 추천", FlexImages.flatGrip,
            PastelTone.Green.container, AllAction.Push(GripQuizRoute)))
        add(AllEntry("tile-grip-price", AllSection.Grip, "그립 가격표", FlexImages.flatPrice,
            FlexV3.tintPink, AllAction.Push(GripCatalogRoute)))
    }
    if (inventory != null) {
        add(AllEntry("tile-inv-cal", AllSection.Inventory, "재고 달력", FlexImages.flatCalendar,
            PastelTone.Red.container, AllAction.Push(InventoryHomeRoute(view = "calendar"))))
    }
    if (contract != null) {
        add(AllEntry("tile-ct-cal", AllSection.Contract, "계약 달력", FlexImages.flatCalendar,
            PastelTone.Purple.container, AllAction.Push(ContractHomeRoute(view = "Calendar"))))
    }
    // The voice tile is added in every case.
    add(AllEntry("tile-voice", AllSection.Ai, "말로 묻기", FlexImages.flatVoice,
        PastelTone.Blue.container, AllAction.Voice))
    // Both branches reuse the id "tile-ai"; only the title and target route differ between the
    // local AI account and the server AI settings.
    if (server == null) {
        add(AllEntry("tile-ai", AllSection.Ai, "AI 계정", FlexImages.flatAi,
            PastelTone.Purple.container, AllAction.Push(AppRoutes.AiAccount())))
    } else {
        add(AllEntry("tile-ai", AllSection.Ai, "AI 설정", FlexImages.flatAi,
            PastelTone.Purple.container, AllAction.Push(ServerAiRoute)))
    }
}

/**
 * Builds the full row list in display order. Each row is given an id, a section, a title, an
 * image, a colour, an action, a list of matching words and, for some rows, a trailing text and an
 * attention flag. It applies the same feature gates as `allTiles`, and adds further rows only when
 * server info is present.
 */
fun allEntries(
    features: List<FeatureEntry>,
    summaries: Map<String, String>,
    aiState: AiAccountState,
    versionName: String,
    server: AllServerInfo? = null,
): List<AllEntry> = buildList {
    val inventory = features.firstOrNull { it is InventoryFeature }
        ?.takeIf { server == null || server.has("inventory.read") }
    val contract = features.firstOrNull { it is ContractFeature }
        ?.takeIf { server == null || server.has("contract.read") }
    val grip = features.firstOrNull { it is GripFeature }
        ?.takeIf { server == null || server.showsGrip }
    if (inventory != null) {
        val section = AllSection.Inventory
        // The trailing text comes from the summary stored under the feature's id; a missing key
        // passes null to `toolTrailing`.
        add(AllEntry("inv-list", section, "재고 목록", FlexImages.flatInventory, PastelTone.Orange.container,
            AllAction.Tab(inventory.id, inventory.startRoute),
            listOf("입고", "거래명세서", "기록", "목록"),
            HomeLogic.toolTrailing(summaries[inventory.id])))
        add(AllEntry("inv-add", section, "재고 추가", FlexImages.flatCamera, PastelTone.Blue.container,
            AllAction.Push(HomeLogic.quickActionRoute(inventory)),
            listOf("스캔", "카메라", "사진", "갤러리", "파일", "엑셀 화면", "pdf"),
            "스캔·갤러리·파일"))
        add(AllEntry("inv-stock", section, "재고 현황", FlexImages.flatInventory, PastelTone.Orange.container,
            AllAction.Push(InventoryStockRoute()),
            listOf("현재 재고", "남은", "수량", "몇 개", "재고")))
        add(AllEntry("inv-cal", section, "재고 달력", FlexImages.flatCalendar, PastelTone.Red.container,
            AllAction.Push(InventoryHomeRoute(view = "calendar")),
            listOf("달력", "캘린더", "날짜", "언제")))
        // The four category rows all open the inventory home with a fixed category value and no
        // view.
        add(AllEntry("inv-coffee", section, "도도커피", FlexImages.flatCoffee, PastelTone.Orange.container,
            AllAction.Push(InventoryHomeRoute(category = "도도커피")),
            listOf("커피", "카테고리")))
        add(AllEntry("inv-food", section, "헤이밥", FlexImages.flatFood, PastelTone.Green.container,
            AllAction.Push(InventoryHomeRoute(category = "헤이밥")),
            listOf("식품", "음식", "카테고리")))
        add(AllEntry("inv-liquor", section, "술", FlexImages.flatLiquor, FlexV3.tintYellow,
            AllAction.Push(InventoryHomeRoute(category = "술")),
            listOf("맥주", "주류", "카테고리")))
        add(AllEntry("inv-etc", section, "기타", FlexImages.flatEtc, PastelTone.Purple.container,
            AllAction.Push(InventoryHomeRoute(category = "기타")),
            listOf("카테고리")))
        // The export row opens the inventory home with default arguments; its trailing text says
        // exporting happens from the list.
        add(AllEntry("inv-export", section, "입고 내역 내보내기", FlexImages.flatExport, PastelTone.Green.container,
            AllAction.Push(InventoryHomeRoute()),
            listOf("엑셀", "pdf", "내보내기", "공유", "저장"),
            "목록에서 내보내요"))
    }
    // The member feature is resolved here, but its row is added after the contract rows, so it
    // appears after them.
    val member = memberFeature(features)?.takeIf { server == null || server.showsMemberTab }
    if (contract != null) {
        val section = AllSection.Contract
        add(AllEntry("ct-list", section, "계약 목록", FlexImages.flatContract, PastelTone.Blue.container,
            AllAction.Tab(contract.id, contract.startRoute),
            listOf("계약", "입회신청서", "목록"),
            HomeLogic.toolTrailing(summaries[contract.id])))
        add(AllEntry("ct-cal", section, "계약 달력", FlexImages.flatCalendar, PastelTone.Red.container,
            AllAction.Push(ContractHomeRoute(view = "Calendar")),
            listOf("달력", "캘린더", "날짜")))
        // The contract scan row needs the same extra `showsContractScan` gate as its tile.
        if (server == null || server.showsContractScan) {
            add(AllEntry("ct-add", section, "계약서 추가", FlexImages.flatScan, PastelTone.Blue.container,
                AllAction.Push(HomeLogic.quickActionRoute(contract)),
                listOf("스캔", "카메라", "사진", "갤러리", "파일", "pdf", "재등록"),
                "스캔·갤러리·파일"))
        }
        add(AllEntry("ct-export", section, "회원·계약 내보내기", FlexImages.flatExport, PastelTone.Green.container,
            AllAction.Push(ContractHomeRoute()),
            listOf("엑셀", "pdf", "내보내기", "공유", "저장"),
            "목록에서 내보내요"))
    }
    // The member list row switches to the member tab rather than pushing a route.
    if (member != null) {
        add(AllEntry("mb-list", AllSection.Member, "회원 목록", FlexImages.flatMember, PastelTone.Purple.container,
            AllAction.Tab(member.id, member.startRoute),
            listOf("회원", "손님", "전화", "연락처", "회원 관리"),
            HomeLogic.toolTrailing(summaries[member.id])))
    }
    // The grip entry row pushes the feature's start route, while the price and search rows push
    // fixed catalog routes.
    if (grip != null) {
        val section = AllSection.Grip
        add(AllEntry("grip-home", section, "그립 추천", FlexImages.flatGrip, PastelTone.Green.container,
            AllAction.Push(grip.startRoute),
            listOf("그립", "추천", "질문", "손님"),
            "질문으로 골라요"))
        add(AllEntry("grip-price", section, "그립 가격표", FlexImages.flatPrice, FlexV3.tintPink,
            AllAction.Push(GripCatalogRoute),
            listOf("가격", "가격표", "얼마", "모델", "제조사"),
            HomeLogic.toolTrailing(summaries[grip.id])))
        add(AllEntry("grip-search", section, "모델·제조사로 찾기", FlexImages.flatSearch, FlexColors.grey100,
            AllAction.Push(GripCatalogSearchRoute),
            listOf("검색", "모델", "제조사", "가격")))
    }
    // Locally, the AI row's trailing text and attention flag come from `aiAccountRowStatus`. A
    // null status gives no text and, through `== true`, no attention flag.
    if (server == null) {
        val status = aiAccountRowStatus(aiState)
        add(AllEntry("ai-account", AllSection.Ai, "AI 계정", FlexImages.flatAi, PastelTone.Purple.container,
            AllAction.Push(AppRoutes.AiAccount()),
            listOf("ai", "키", "api", "claude", "gpt", "로그인", "연결", "크레딧", "정확도", "분석"),
            status?.text, status?.needsAttention == true))
    } else {
        // With a server, the AI row points to server AI settings and always shows the same fixed
        // trailing text.
        add(AllEntry("ai-server", AllSection.Ai, "AI 설정", FlexImages.flatAi, PastelTone.Purple.container,
            AllAction.Push(ServerAiRoute),
            listOf("ai", "키", "공용", "한도", "사용량", "사용 금액", "정확도", "분석"),
            "공용 키 사용 중"))
    }
    // The voice row is added in every case, like the voice tile.
    add(AllEntry("ai-voice", AllSection.Ai, "말로 물어보기", FlexImages.flatVoice, PastelTone.Blue.container,
        AllAction.Voice,
        listOf("말", "음성", "비서", "마이크", "질문")))
    // Everything inside this block needs a signed-in account.
    if (server != null) {
        add(AllEntry("app-account", AllSection.App, "내 계정", FlexImages.flatMember, PastelTone.Blue.container,
            AllAction.Push(MyAccountRoute),
            listOf("계정", "로그아웃", "역할", "신청", "직원", "프로", "전화번호")))
        if (server.canManagePeople) {
            add(AllEntry("app-people", AllSection.App, "사람·권한", FlexImages.flatPrivacy, PastelTone.Purple.container,
                AllAction.Push(PeopleRoute),
                listOf("사람", "권한", "승인", "신청", "직원", "프로", "정지", "역할")))
        }
        // Staff mode covers the "staff" and "admin" keys. For example, in "pro" mode with
        // `lesson.manage` the user gets lesson settings but not the staff-only "all lessons" row,
        // even with `lesson.read`.
        val staffMode = server.modeKey == "staff" || server.modeKey == "admin"
        if (server.modeKey == "pro" && server.has("lesson.manage")) {
            add(AllEntry("lesson-settings", AllSection.Lesson, "레슨 설정", FlexImages.flatCalendar,
                PastelTone.Blue.container, AllAction.Push(LessonSettingsRoute()),
                listOf("레슨", "여는 시간", "예약", "쉬는 날", "취소 마감")))
        }
        if (staffMode && server.has("lesson.read")) {
            add(AllEntry("lessons-all", AllSection.Lesson, "레슨 전체", FlexImages.flatCalendar,
                PastelTone.Blue.container, AllAction.Push(LessonsAllRoute),
                listOf("레슨", "프로", "일정", "예약")))
        }
        if (staffMode && server.has("chat.read.all")) {
            add(AllEntry("chat-view", AllSection.Manage, "대화 보기", FlexImages.flatMessage,
                PastelTone.Green.container, AllAction.Push(ChatAdminRoute),
                listOf("대화", "메시지", "채팅", "읽기 전용"),
                "읽으면 기록이 남아요"))
        }
        // With a link-review count of 3, the trailing text is "3건 확인할 것" and the attention flag is
        // true. With 0, the text is null and the flag is false.
        if (staffMode && server.has("member.verify")) {
            add(AllEntry("link-reviews", AllSection.Manage, "회원 연결 확인", FlexImages.flatMember,
                PastelTone.Purple.container, AllAction.Push(LinkReviewsRoute),
                listOf("회원", "연결", "가입", "확인"),
                if (server.linkReviewCount > 0) "${server.linkReviewCount}건 확인할 것" else null,
                server.linkReviewCount > 0))
        }
        if (staffMode && server.has("settings.manage")) {
            add(AllEntry("templates", AllSection.Manage, "체크표·수치 틀", FlexImages.flatChart,
                PastelTone.Orange.container, AllAction.Push(TemplatesRoute),
                listOf("체크표", "수치", "항목", "진척도", "틀")))
        }
        if (staffMode && server.has("logs.read")) {
            add(AllEntry("access-log", AllSection.Manage, "접속 기록", FlexImages.flatPrivacy,
                PastelTone.Blue.container, AllAction.Push(AccessLogRoute),
                listOf("기록", "접속", "누가", "로그")))
        }
        // Trash and backups are gated only by their own flags, not by staff mode.
        if (server.showsTrash) {
            add(AllEntry("trash", AllSection.Manage, "휴지통", FlexImages.flatTrash,
                FlexColors.grey100, AllAction.Push(TrashRoute),
                listOf("휴지통", "지운", "삭제", "되살리기", "복구"),
                "30일 동안 되살릴 수 있어요"))
        }
        if (server.showsBackups) {
            add(AllEntry("backups", AllSection.Manage, "백업", FlexImages.flatStorage,
                PastelTone.Green.container, AllAction.Push(BackupsRoute),
                listOf("백업", "복사", "지금 백업", "보관")))
        }
        // Moving phone records to the server needs both the admin flag and a staff or admin mode
        // key.
        if (server.isAdmin && staffMode) {
            add(AllEntry("migrate", AllSection.Manage, "이 폰의 기록을 서버로 옮기기", FlexImages.flatExport,
                PastelTone.Green.container, AllAction.Push(MigrationRoute),
                listOf("옮기기", "서버", "이전", "폰 기록")))
        }
    }
    // The settings, storage and licenses rows all push the same settings route and differ only in
    // title and matching words.
    add(AllEntry("app-settings", AllSection.App, "설정", FlexImages.flatSettings, FlexColors.grey100,
        AllAction.Push(AppRoutes.Settings),
        listOf("설정", "저장 공간", "용량", "소리", "스캔 안내")))
    add(AllEntry("app-storage", AllSection.App, "저장 공간", FlexImages.flatStorage, PastelTone.Green.container,
        AllAction.Push(AppRoutes.Settings),
        listOf("용량", "저장", "데이터")))
    // The privacy row exists only without a server; its action opens the local privacy sheet in
    // `AllDestination`.
    if (server == null) {
        add(AllEntry("app-privacy", AllSection.App, "개인정보", FlexImages.flatPrivacy, PastelTone.Blue.container,
            AllAction.Privacy,
            listOf("보안", "개인정보", "저장"),
            "이 휴대폰에만 저장"))
    }
    // The version row shows the given version name and carries `AllAction.None`, so tapping it
    // does nothing.
    add(AllEntry("app-version", AllSection.App, "버전", FlexImages.flatTip, FlexV3.tintYellow,
        AllAction.None,
        listOf("버전", "정보", "앱 정보"),
        "$versionName · 개인용 앱"))
    add(AllEntry("app-licenses", AllSection.App, "오픈소스 라이선스", FlexImages.flatReceipt, FlexColors.grey100,
        AllAction.Push(AppRoutes.Settings),
        listOf("라이선스", "오픈소스")))
}
