/*
 * The lesson feature supplies its tab roots, home cards, assistant screens and navigation
 * destinations, building their view models from one LessonApi and one BookingStore held by the
 * feature. Because screens share the store, a booking loaded in one destination is available when
 * another opens, and the booking-detail role is read from that store when its view model is first
 * created. Schedule routes for the signed-in user, a chosen day or another pro all go through
 * ScheduleDestination, which keys its view model by pro id. Sign-out resets the home repository
 * and then clears the store.
 */
package com.velnerio.feature.lesson

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import com.velnerio.core.server.ServerClient
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FlexTabRoot
import com.velnerio.core.ui.navigation.RoleFeature
import com.velnerio.core.ui.navigation.ScreensOnlyAssistant
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.admin.LessonsAllScreen
import com.velnerio.feature.lesson.admin.LessonsAllViewModel
import com.velnerio.feature.lesson.member.BookingTabScreen
import com.velnerio.feature.lesson.member.BookingTabViewModel
import com.velnerio.feature.lesson.pro.DirectBookingSheet
import com.velnerio.feature.lesson.pro.DirectBookingViewModel
import com.velnerio.feature.lesson.pro.LessonSettingsScreen
import com.velnerio.feature.lesson.pro.LessonSettingsViewModel
import com.velnerio.feature.lesson.pro.ProScheduleScreen
import com.velnerio.feature.lesson.pro.ProScheduleViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 예약/레슨 Feature.
 *
 * 탭 루트, 홈 카드, 어시스턴트 화면과 내비게이션 그래프를 제공한다.
 * 예약 상세의 보기 역할은 권한(`lesson.manage`, `lesson.manage.all`)으로 정한다.
 */
class LessonFeature(private val server: ServerClient) : RoleFeature {
    override val id = "lesson"

    private val api = LessonApi(server)
    private val store = BookingStore()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Main.immediate runs work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** 홈 카드들이 공유하는 저장소. */
    private val proHome = ProHomeRepository(api, store, scope)

    /**
     * This is an empty string when no user is signed in. It serves as the direct-booking pro id
     * whenever the schedule has no proId.
     */
    private val myId: String get() = server.user.value?.id.orEmpty()

    /**
     * Tab keys other than "booking" and "lessons" give null, meaning the feature has no root for
     * that tab.
     */
    override fun tabRoot(tabKey: String): Any? = when (tabKey) {
        "booking" -> BookingTabRoute
        "lessons" -> LessonsTabRoute
        else -> null
    }

    /**
     * All three cards read from the same proHome repository and receive the host's onOpen
     * callback. Unknown keys give null.
     */
    override fun homeCard(key: String): (@Composable ((Any) -> Unit) -> Unit)? = when (key) {
        "today_lessons" -> { onOpen -> TodayLessonsCard(proHome, onOpen) }
        "pending_requests" -> { onOpen -> PendingRequestsCard(proHome, onOpen) }
        "unread_chats" -> { onOpen -> UnreadChatsCard(proHome, onOpen) }
        else -> null
    }

    /**
     * Both the home repository and the shared store are emptied, so cached bookings from this
     * session are not shown after the next sign-in.
     */
    override fun onSignedOut() {
        proHome.reset()
        store.clear()
    }

    // ── 어시스턴트 — 모드별로 열 수 있는 화면과 `lesson.day` 로컬 도구. ──
    override fun assistant(mode: String): FeatureAssistant = ScreensOnlyAssistant(
        screens = buildList {
            // The "member" mode gets only the booking screen and "pro" gets lessons and settings.
            // Any other mode gets no screens but can still navigate through "lesson.day".
            if (mode == "member") add(AssistantScreen("screen-booking", "레슨 예약", BookingTabRoute))
            if (mode == "pro") {
                add(AssistantScreen("screen-lessons", "레슨 일정", LessonsTabRoute))
                add(AssistantScreen("screen-lesson-settings", "레슨 설정", LessonSettingsRoute()))
            }
        },
        navScreens = listOf("lesson.day")
    ) { word, args ->
        if (word == "lesson.day") LessonDayRoute(args.dateArg() ?: SeoulTime.dateKey(System.currentTimeMillis())) else null
    }

    /**
     * This returns the "date" field only when it is a JSON string that SeoulTime.parseDate
     * accepts. A missing key, a number such as {"date": 5} or an unparsable string gives null, so
     * the assistant falls back to today's Seoul date key.
     */
    private fun JsonObject.dateArg(): String? {
        val raw = this["date"]?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content ?: return null
        return raw.takeIf { SeoulTime.parseDate(it) != null }
    }

    /**
     * A signed-out user is always a Member. Pro is checked first: the booking must already be in
     * the store with proId equal to the user's id, and the user needs lesson.manage. Admin needs
     * the store's admin-viewed mark plus lesson.manage.all. A booking missing from the store
     * counts as not owned.
     */
    private fun viewerOf(bookingId: String): BookingViewer {
        val me = server.user.value ?: return BookingViewer.Member
        val owned = store.get(bookingId)?.let { it.proId == me.id } ?: false
        return when {
            owned && me.has("lesson.manage") -> BookingViewer.Pro
            store.isAdminViewed(bookingId) && me.has("lesson.manage.all") -> BookingViewer.Admin
            else -> BookingViewer.Member
        }
    }

    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        // launchSingleTop keeps a repeated tap from stacking a second copy of a booking
        // destination that is already on top.
        val openBooking: (String) -> Unit = { id ->
            navController.navigate(AppRoutes.LessonBooking(id)) { launchSingleTop = true }
        }

        builder.composable<BookingTabRoute> {
            FlexTabRoot("booking") {
                val vm = viewModel { BookingTabViewModel(api, store) }
                BookingTabScreen(vm, onOpenBooking = openBooking)
            }
        }

        // 예약 화면을 탭 밖에서 날짜를 지정해 연다 — 닫기는 '뒤로 가기'가 된다.
        builder.composable<AppRoutes.BookingPick> { backStack ->
            val route = backStack.toRoute<AppRoutes.BookingPick>()
            // This back stack entry is not the tab's, so it gets its own view model. initialDate
            // is null when the route has no date or the date fails to parse.
            val vm = viewModel { BookingTabViewModel(api, store) }
            BookingTabScreen(
                vm,
                onOpenBooking = openBooking,
                onBack = dropUnlessResumed { navController.popBackStack() },
                initialDate = route.date?.let { SeoulTime.parseDate(it) }
            )
        }

        builder.composable<AppRoutes.LessonBooking> { backStack ->
            val route = backStack.toRoute<AppRoutes.LessonBooking>()
            // The key is per booking id, and viewerOf runs only when the view model is created. A
            // store change after that does not alter the role for this entry.
            val vm = viewModel(key = "booking-${route.bookingId}") {
                BookingDetailViewModel(api, store, route.bookingId, viewerOf(route.bookingId))
            }
            BookingDetailScreen(vm, onBack = dropUnlessResumed { navController.popBackStack() })
        }

        // Passing a null proId shows the signed-in user's own schedule. There is no back action
        // because this is a tab root.
        builder.composable<LessonsTabRoute> {
            FlexTabRoot("lessons") {
                ScheduleDestination(
                    proId = null, title = "레슨", seedDateKey = null,
                    controller = navController, onBack = null, openBooking = openBooking
                )
            }
        }

        // 어시스턴트 경로 — 본인 일정의 특정 날.
        builder.composable<LessonDayRoute> { backStack ->
            val route = backStack.toRoute<LessonDayRoute>()
            // This shares the "schedule-null" key with the tab schedule, but each back stack entry
            // keeps its own view model.
            ScheduleDestination(
                proId = null, title = "레슨", seedDateKey = route.date,
                controller = navController, onBack = dropUnlessResumed { navController.popBackStack() },
                openBooking = openBooking
            )
        }

        builder.composable<LessonSettingsRoute> { backStack ->
            val route = backStack.toRoute<LessonSettingsRoute>()
            // With a null proId the key becomes "settings-null", which serves the signed-in user's
            // own settings.
            val vm = viewModel(key = "settings-${route.proId}") {
                LessonSettingsViewModel(api, route.proId)
            }
            val title = route.proName?.let { "$it 레슨 설정" } ?: "레슨 설정"
            LessonSettingsScreen(vm, onBack = dropUnlessResumed { navController.popBackStack() }, title = title)
        }

        builder.composable<LessonsAllRoute> {
            val vm = viewModel { LessonsAllViewModel(api) }
            LessonsAllScreen(
                vm,
                onBack = dropUnlessResumed { navController.popBackStack() },
                onOpenPro = { pro ->
                    navController.navigate(ProScheduleRoute(pro.id, pro.name)) { launchSingleTop = true }
                }
            )
        }

        // The title is "<name> 일정". onOpenSettings strips the " 일정" suffix to recover the name for
        // the settings title.
        builder.composable<ProScheduleRoute> { backStack ->
            val route = backStack.toRoute<ProScheduleRoute>()
            ScheduleDestination(
                proId = route.proId, title = "${route.proName} 일정", seedDateKey = null,
                controller = navController, onBack = dropUnlessResumed { navController.popBackStack() },
                openBooking = openBooking
            )
        }

    }

    /**
     * This builds one schedule screen for the own, day and other-pro routes. It applies an
     * optional seed date once, and it wires the settings and direct-booking actions.
     */
    @Composable
    private fun ScheduleDestination(
        proId: String?,
        title: String,
        seedDateKey: String?,
        controller: NavHostController,
        onBack: (() -> Unit)?,
        openBooking: (String) -> Unit
    ) {
        // proId가 null이면 로그인한 사용자 본인의 일정이다.
        val vm = viewModel(key = "schedule-$proId") { ProScheduleViewModel(api, store, proId) }
        // The seed is applied again only when the seed key changes. A key that doesn't parse leaves the
        // selected date as it is.
        val seedApplied = rememberSaveable(seedDateKey) { mutableStateOf(false) }
        // seedApplied is saveable, so a recreated screen does not push the seed date again over a
        // date the user picked afterwards. The flag is set before selectDate runs.
        LaunchedEffect(seedDateKey) {
            if (seedApplied.value) return@LaunchedEffect
            seedApplied.value = true
            seedDateKey?.let(SeoulTime::parseDate)?.let(vm::selectDate)
        }

        // Only your own schedule (proId null) offers the direct booking: a pro's booking for a
        // member carries no pro id, so the server books it for the signed-in pro.
        ProScheduleScreen(
            viewModel = vm,
            title = title,
            onOpenBooking = openBooking,
            onOpenSettings = {
                val name = if (proId != null) title.removeSuffix(" 일정") else null
                controller.navigate(LessonSettingsRoute(proId, name)) { launchSingleTop = true }
            },
            directBooking = { onClose, onBooked ->
                val directVm = viewModel(key = "direct-${proId ?: myId}") {
                    // For the own schedule this books for myId, which is empty when signed out.
                    // The key follows the same id, so each pro gets a separate sheet state.
                    DirectBookingViewModel(api, proId ?: myId)
                }
                DirectBookingSheet(directVm, onClose, onBooked)
            },
            onBack = onBack,
            canAddDirect = proId == null
        )
    }
}
