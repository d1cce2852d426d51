/*
 * Wires the inventory feature into the app by choosing a storage backend and a scan AI service,
 * each once and lazily, depending on whether a server client and a media client were supplied.
 * Navigation destinations, the home summary and the assistant all use the store and AI chosen
 * here. In server mode, the first access to the store builds a cache-backed server store and
 * starts a watcher that re-sends unsent rows whenever the network connects. In standalone mode, a
 * local Room repository is used instead. registerGraph adds five destinations, and the scan screen
 * passes its save result back to the list through the home entry's saved state, which
 * ListDestination reads and clears. The sign-in, sign-out, visibility and clear calls are
 * forwarded to the server store and do nothing when there is no server.
 */
package com.velnerio.feature.inventory

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import androidx.navigation.compose.composable
import com.velnerio.core.ai.AiService
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.ScanImageViewer
import com.velnerio.core.scan.ServerScanAiService
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MigrationSource
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.FlexTabRoot
import com.velnerio.core.ui.navigation.HomeRecentItem
import com.velnerio.core.ui.navigation.LocalFlexTabBar
import com.velnerio.core.ui.navigation.leaveScreen
import com.velnerio.feature.inventory.ai.InventoryAnalyzer
import com.velnerio.feature.inventory.assistant.InventoryAssistant
import com.velnerio.feature.inventory.assistant.InventoryAssistantStore
import com.velnerio.feature.inventory.assistant.RepositoryAssistantStore
import com.velnerio.feature.inventory.data.InventoryDatabase
import com.velnerio.feature.inventory.data.InventoryPrefs
import com.velnerio.feature.inventory.data.InventoryRepository
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.migration.InventoryMigrationSource
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.server.InventoryCacheDatabase
import com.velnerio.feature.inventory.server.NetworkFlushWatcher
import com.velnerio.feature.inventory.server.RoomInventoryLocal
import com.velnerio.feature.inventory.server.ServerInventoryStore
import com.velnerio.feature.inventory.ui.common.LocalExportAllowed
import com.velnerio.feature.inventory.ui.detail.InventoryDetailViewModel
import com.velnerio.feature.inventory.ui.list.InventoryHomeScreen
import com.velnerio.feature.inventory.ui.list.InventoryListViewModel
import com.velnerio.feature.inventory.ui.scan.InventoryScanScreen
import com.velnerio.feature.inventory.ui.scan.InventoryScanViewModel
import com.velnerio.feature.inventory.ui.stock.StockScreen
import com.velnerio.feature.inventory.ui.stock.StockViewModel
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * 재고관리 피처.
 *
 * [server] 가 없으면 로컬 DB 로, 있으면 서버 저장소로 동작한다.
 */
class InventoryFeature(
    context: Context,
    private val ai: AiService,
    private val storage: ScanStorage,
    /** 없으면 standalone(로컬 DB + 직접 호출), 있으면 server-backed 모드(서버 DB + 서버 AI). */
    private val server: ServerClient? = null,
    /** 사진 업로드 채널. null 이면 서버 스캔 AI 를 쓰지 않는다. */
    private val media: MediaClient? = null,
) : FeatureEntry {

    /**
     * Only the application context is kept, so the lazily built databases, the watcher and the
     * ViewModels never hold on to an Activity.
     */
    private val appContext: Context = context.applicationContext

    /** 서버 모드에서는 [ScanStorage.serverMode] 저장소를 쓴다. */
    private val scanStorage: ScanStorage by lazy { if (server != null) storage.serverMode() else storage }

    // 로컬 Room DB. 서버 모드가 아닐 때의 저장소가 쓴다.
    private val database: InventoryDatabase by lazy { InventoryDatabase.get(appContext) }

    /**
     * Built with the original storage, not scanStorage, and only when serverStore is null, because
     * the elvis in repository never reaches it in server mode.
     */
    private val localRepository: InventoryRepository by lazy { InventoryRepository(database, storage) }

    /**
     * 서버 모드 저장소. 로컬 캐시 DB 를 두고, 미전송 분은 네트워크 연결 시 다시 보낸다.
     */
    private val serverStore: ServerInventoryStore? by lazy {
        // Returns null in standalone mode. Because the result is cached by lazy, the store is
        // built and its watcher started at most once, on whichever access comes first: repository,
        // scanAi's onScan, the assistant or the public server calls.
        server?.let { s ->
            val store = ServerInventoryStore(
                server = s,
                media = media,
                local = RoomInventoryLocal(InventoryCacheDatabase.create(appContext)),
                scanDir = { scanStorage.categoryDir("inventory") },
            )
            // 미전송 분을 지켜보다가 네트워크 연결 이벤트마다 다시 보낸다.
            val watcher = NetworkFlushWatcher(
                scope = watcherScope,
                unsent = store.observeUnsent(),
                networkEvents = { NetworkFlushWatcher.connectivityEvents(appContext) },
                flush = { flushStore(store) },
            )
            // The watcher runs in watcherScope, which is declared below. This still works because
            // the lazy block only runs on first access, after construction has assigned that
            // field.
            watcher.start()
            // The store is returned only after its watcher is running, so unsent rows are watched
            // from the moment anything can write to the store.
            store
        }
    }

    /** NetworkFlushWatcher 가 도는 백그라운드 스코프. */
    private val watcherScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 스캔 AI. [server] 와 [media] 가 모두 있으면 서버를 거치고, 아니면 로컬 [ai] 를 그대로 쓴다.
     */
    private val scanAi: AiService by lazy {
        // The server is copied to a local value so it can be passed as non-null to the
        // ServerScanAiService constructor.
        val s = server
        // Both clients are required. A server without a media client keeps scanning on the local
        // ai.
        if (s != null && media != null) {
            // The onScan callback reads serverStore, so a scan can be the first thing that builds
            // the server store and starts its watcher.
            ServerScanAiService(
                delegate = ai,
                server = s,
                media = media,
                // 서버에 저장된 스캔의 scanId/photoId 를 로컬 행에 기록한다.
                onScan = { path, scanId, photoId -> serverStore?.rememberScan(path, scanId, photoId) },
            )
        } else ai
    }

    /**
     * A getter, not a cached field, but each access resolves to the same lazily cached instance,
     * so every ViewModel created below shares one store.
     */
    private val repository: InventoryStore get() = serverStore ?: localRepository
    /** 서버 모드 여부. */
    val serverMode: Boolean get() = server != null
    /**
     * Built on scanAi, so in server mode the analysis goes through ServerScanAiService as well.
     */
    private val analyzer: InventoryAnalyzer by lazy { InventoryAnalyzer(appContext, scanAi) }
    private val prefs: InventoryPrefs by lazy { InventoryPrefs(appContext) }

    /**
     * Also used as the tab key for FlexTabRoot in the tab destination.
     */
    override val id: String = "inventory"
    override val title: String = "재고 관리"
    override val description: String = "거래명세서를 스캔하면 날짜·금액·품목을 AI가 정리해요"
    override val icon: ImageVector = Icons.Rounded.Inventory2
    override val illustration: Int = com.velnerio.core.ui.R.drawable.illus_inventory
    override val icon3d: Int = FlexImages.flatInventory
    /**
     * Starts on the home list with the route's default arguments.
     */
    override val startRoute: Any = InventoryHomeRoute()
    /** 하단 바 탭 루트(=리스트). */
    override val tabRoute: Any = InventoryTabRoute
    /** 빠른 실행 = 스캔 시작. */
    override val quickActionRoute: Any = InventoryScanRoute()
    /**
     * Marks the feature as depending on AI, matching the scan, list and detail screens, which all
     * take scanAi or analyzer.
     */
    override val requiresAi: Boolean = true

    override val assistant: FeatureAssistant by lazy {
        // The assistant reads through the same repository getter, so its data comes from whichever
        // backend is active.
        val store: InventoryAssistantStore = RepositoryAssistantStore(repository)
        // 서버 모드에서만 서버 id → 로컬 id 조회를 넘긴다.
        val localIdOf = serverStore?.let { ss -> LocalIdLookup(ss) }
        // In standalone mode localIdOf is null.
        InventoryAssistant(store, localIdOf = localIdOf)
    }

    val migrationSource: MigrationSource by lazy {
        // Points at the standalone database file and the unswitched scans root, so migration reads
        // the local data layout even when the feature runs against a server.
        InventoryMigrationSource(appContext.getDatabasePath("inventory.db"), storage.scansRoot)
    }

    /**
     * Every destination decodes its arguments from its own back stack entry, and every close
     * action is tied to that entry.
     */
    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        builder.composable<InventoryHomeRoute> { entry ->
            val args = remember(entry) {
                // If the arguments cannot be decoded, the route falls back to its defaults instead
                // of failing the composition.
                runCatching { entry.toRoute<InventoryHomeRoute>() }.getOrDefault(InventoryHomeRoute())
            }
            // The home route and the tab route share one list UI, with the home route passing its
            // decoded arguments.
            ListDestination(entry = entry, route = args, navController = navController)
        }
        // 하단 바 탭 루트 — 리스트.
        builder.composable<InventoryTabRoute> { entry ->
            FlexTabRoot(tabKey = id) {
                // The tab root always opens the list with default arguments, so it reads only
                // saved-state messages and never route filters.
                ListDestination(entry = entry, route = InventoryHomeRoute(), navController = navController)
            }
        }
        builder.composable<InventoryScanRoute> { entry ->
            val args = remember(entry) {
                // Decoding is remembered per entry, so recompositions do not decode again, and a
                // failed decode yields a default scan route.
                runCatching { entry.toRoute<InventoryScanRoute>() }.getOrDefault(InventoryScanRoute())
            }
            val viewModel: InventoryScanViewModel = viewModel(
                factory = remember(this@InventoryFeature, args) {
                    viewModelFactory {
                        initializer {
                            InventoryScanViewModel(
                                savedState = createSavedStateHandle(),
                                repository = repository,
                                analyzer = analyzer,
                                storage = scanStorage,
                                prefs = prefs,
                                ai = scanAi,
                                context = appContext,
                                initialSource = args.source,
                            )
                        }
                    }
                },
            )
            // ids comes from the scan screen's save. The handler below only acts while this scan
            // entry is still on top, so a late callback cannot pop some other screen.
            InventoryScanScreen(
                viewModel = viewModel,
                onClose = { navController.popIfCurrent(entry) },
                onSaved = { ids ->
                    // 현재 엔트리가 이 스캔일 때만 처리한다. 바로 아래가 홈(탭/리스트)이면
                    // 그 엔트리에 메시지를 심고 돌아가고, 아니면 홈으로 이동한 뒤 홈 엔트리에 심는다.
                    if (navController.currentBackStackEntry?.id == entry.id) {
                        // With ids = [5, 6], the message reports 2 records and nothing is
                        // selected. With ids = [5], it uses the singular text and record 5 is
                        // selected. An empty list also gives the singular text, with no selection.
                        val msg = if (ids.size > 1) "입고 기록 ${ids.size}건을 저장했어요" else "입고 기록을 저장했어요"
                        val prev = navController.previousBackStackEntry
                        // Both the tab root and the home route host ListDestination, which reads
                        // the same two saved-state keys, so either one can receive the result.
                        val isHomeBelow = prev?.destination?.hasRoute<InventoryTabRoute>() == true ||
                            prev?.destination?.hasRoute<InventoryHomeRoute>() == true
                        if (isHomeBelow && prev != null) {
                            // The value is written before popping. The list's getStateFlow
                            // collector then sees it as soon as the list is shown again.
                            prev.savedStateHandle[KEY_LIST_MESSAGE] = msg
                            // 단일 저장이면 그 기록을 선택하게 한다.
                            ids.singleOrNull()?.let { prev.savedStateHandle[KEY_LIST_SELECT] = it }
                            // Pops only the scan entry, returning to the list whose saved state
                            // was just filled in.
                            navController.popBackStack()
                        } else {
                            // 홈이 아래에 없음 → 스캔을 빼고 홈으로 이동한 뒤 홈 엔트리에 메시지를 심는다.
                            navController.navigate(InventoryHomeRoute()) {
                                // Removes the scan entry, inclusive of itself, so going back from
                                // home does not return to the finished scan.
                                popUpTo<InventoryScanRoute> { inclusive = true }
                                // Reuses a home entry already on top instead of stacking a second
                                // one.
                                launchSingleTop = true
                            }
                            // getBackStackEntry throws when no matching entry exists. In that case
                            // the message and selection are simply not delivered.
                            runCatching {
                                // The topmost home entry is taken, which is the one just navigated
                                // to or reused.
                                val home = navController.getBackStackEntry<InventoryHomeRoute>()
                                home.savedStateHandle[KEY_LIST_MESSAGE] = msg
                                ids.singleOrNull()?.let { home.savedStateHandle[KEY_LIST_SELECT] = it }
                            }
                        }
                    }
                },
                onOpenViewer = { path, name -> navController.navigateFrom(entry, InventoryScanViewerRoute(path, name)) },
                onOpenAccount = { navController.navigateFrom(entry, AppRoutes.AiAccount()) },
            )
        }
        builder.composable<InventoryStockRoute> { entry ->
            val args = remember(entry) {
                // A failed decode opens the stock screen with default arguments, meaning no
                // category label.
                runCatching { entry.toRoute<InventoryStockRoute>() }.getOrDefault(InventoryStockRoute())
            }
            val viewModel: StockViewModel = viewModel(
                factory = remember(this@InventoryFeature, args) {
                    viewModelFactory {
                        // The decoded route is passed directly to the ViewModel, and a saved-state
                        // handle is also provided for its own state.
                        initializer { StockViewModel(createSavedStateHandle(), repository, args) }
                    }
                },
            )
            // The second argument closes this screen, and the third opens the home list from this
            // entry.
            StockScreen(
                viewModel,
                { navController.popIfCurrent(entry) },
                { navController.navigateFrom(entry, InventoryHomeRoute()) },
            )
        }
        builder.composable<InventoryScanViewerRoute> { entry ->
            val args = entry.toRoute<InventoryScanViewerRoute>()
            // For an image path ending in scan_12.jpg, the suggested name is FLEX_재고_scan_12.
            ScanImageViewer(
                imagePath = args.imagePath,
                title = args.title,
                onBack = { navController.popIfCurrent(entry) },
                // 저장 시 FLEX_재고_{스캔명} 으로 기본 이름을 제안한다.
                displayName = "FLEX_재고_${File(args.imagePath).nameWithoutExtension}",
            )
        }
    }

    /**
     * Binds the list ViewModel and each detail ViewModel to the given entry's ViewModel store, so
     * they live as long as that back stack entry. Any pending message or selection is cleared
     * through the consume callbacks once it has been handled.
     */
    @Composable
    private fun ListDestination(entry: NavBackStackEntry, route: InventoryHomeRoute, navController: NavHostController) {
        // Read at the start of composition and captured for leaveScreen, so going back can take
        // the tab bar's state into account.
        val tabBar = LocalFlexTabBar.current
        // 리스트 ViewModel 은 엔트리에 묶고 라우트 인자를 넘긴다.
        val viewModel: InventoryListViewModel = viewModel(
            viewModelStoreOwner = entry,
            factory = remember(route, this) {
                // remember keys on the route and this feature, so a different route object yields
                // a new factory. A ViewModel that already exists in the entry's store is still
                // returned as is.
                viewModelFactory { initializer { InventoryListViewModel(createSavedStateHandle(), repository, scanAi, args = route) } }
            },
        )
        // Backed by the entry's saved state, so the scan screen's write shows up here. Because
        // consumption resets it to null, the message is handled only once.
        val pendingMessage by entry.savedStateHandle
            .getStateFlow<String?>(KEY_LIST_MESSAGE, null)
            .collectAsStateWithLifecycle()
        val pendingSelect by entry.savedStateHandle
            .getStateFlow<Long?>(KEY_LIST_SELECT, null)
            .collectAsStateWithLifecycle()
        // 내보내기 허용 여부: standalone 이면 항상, 서버 모드면 export.data 권한이 있을 때만.
        val user: User? = server?.user?.collectAsStateWithLifecycle()?.value
        // Standalone mode always allows export. In server mode, a user whose permissions include
        // export.data is allowed. A user that is null, or whose permissions are missing, ends up
        // with an empty set, so export is denied.
        val exportAllowed = server == null || PERMISSION_EXPORT in user?.permissions.orEmpty()
        // Makes the export decision available to everything under the home screen without passing
        // it as a parameter.
        CompositionLocalProvider(LocalExportAllowed provides exportAllowed) {
        InventoryHomeScreen(
            viewModel = viewModel,
            detailViewModelFor = { recordId: Long ->
                viewModel(
                    viewModelStoreOwner = entry,
                    key = "inventory-detail-$recordId",
                    factory = remember(recordId, this) {
                        // Each record gets its own key in the list entry's store, so record 42
                        // maps to inventory-detail-42 and keeps its ViewModel while the list entry
                        // lives.
                        viewModelFactory { initializer { InventoryDetailViewModel(recordId, repository, analyzer, scanAi) } }
                    },
                )
            },
            pendingMessage = pendingMessage,
            onMessageConsumed = { entry.savedStateHandle[KEY_LIST_MESSAGE] = null },
            openSelectRecordId = pendingSelect,
            onOpenSelectConsumed = { entry.savedStateHandle[KEY_LIST_SELECT] = null },
            onBack = { navController.leaveScreen(entry, tabBar) },
            onScan = { navController.navigateFrom(entry, InventoryScanRoute()) },
            onOpenViewer = { path: String, imageName: String -> navController.navigateFrom(entry, InventoryScanViewerRoute(path, imageName)) },
            onOpenAccount = { navController.navigateFrom(entry, AppRoutes.AiAccount()) },
            onOpenStock = { item: InventoryCategory? -> navController.navigateFrom(entry, InventoryStockRoute(item?.label)) },
        )
        }
    }

    // InventoryRecent sorts newest first before taking the limit; any upstream error becomes an
    // empty list.
    override fun recent(limit: Int): Flow<List<HomeRecentItem>> =
        RecentMappedFlow(repository.observeRecords(), limit)
            .catch { recentFallback(it) }

    /**
     * flow defers reading the clock until collection begins, so the month is fixed for as long as
     * that collection runs.
     */
    override fun summary(): Flow<String?> =
        flow {
            // Only the month's totals depend on this value. The record count comes from
            // observeCount as is.
            val month = YearMonth.now()
            // A count of 0 gives the no-records text whatever the totals are. Otherwise this
            // month's intake count and amount. Any upstream error hides the summary.
            emitAll(
                combine(repository.observeCount(), repository.observeMonthTotals(month)) { count, totals ->
                    summaryText(count, totals)
                },
            )
        }.catch { summaryFallback(it) }

    /** 미전송 행 수. 서버 모드만 의미가 있어 standalone 은 0. */
    fun unsentCount(): Flow<Int> = serverStore?.observeUnsent() ?: flowOf(0)

    /** 앱이 보일 때 서버 저장소를 새로 고친다. 실패는 무시한다. */
    suspend fun onAppVisible() { serverStore?.let { runCatching { it.refresh() } } }

    /** 서버 저장소의 로컬 데이터를 지운다. */
    suspend fun clearServerData() { serverStore?.clearLocal() }

    /**
     * 로그아웃한 사용자 [userId] 를 서버 저장소에 알린다.
     */
    suspend fun onSignedOut(userId: String) { serverStore?.onSignedOut(userId) }

    /**
     * 로그인한 사용자 [userId] 를 서버 저장소에 알린다.
     */
    suspend fun onSignedIn(userId: String) { serverStore?.onSignedIn(userId) }


    /** "다음부터 보지 않기" 가 켜졌는지. */
    fun skipScanTipsFlow(): Flow<Boolean> = prefs.skipScanTipsFlow()

    /**
     * prefs is created lazily on the first call to this method or to skipScanTipsFlow.
     */
    suspend fun setSkipScanTips(skip: Boolean) = prefs.setSkipScanTips(skip)

    /**
     * These keys are shared between the scan handler, which writes them, and ListDestination,
     * which reads and clears them, so both must use the same strings.
     */
    private companion object {
        /** 내보내기 권한 키. */
        const val PERMISSION_EXPORT = "export.data"
        /** 스캔 저장 후 리스트에 보여 줄 메시지의 savedStateHandle 키. */
        const val KEY_LIST_MESSAGE = "inventory_list_message"
        /** 스캔 저장 후 선택할 기록 id 의 savedStateHandle 키. */
        const val KEY_LIST_SELECT = "inventory_list_select"
    }
}
