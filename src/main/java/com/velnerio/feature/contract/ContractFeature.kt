/*
 * Builds the contract feature, choosing at construction between a local Room-backed repository and
 * a server-backed store, depending on whether a ServerClient was supplied. The chosen store, the
 * AI service and the scan storage are bundled into one ContractDeps that every screen receives.
 * The home summary and recent flows come from the store. The feature also registers the home, tab,
 * scan, review, batch and viewer destinations. The navigation extensions guard callbacks so that
 * an entry no longer on top cannot change the back stack. Review and batch results go back to the
 * screen below through its savedStateHandle before the result screen pops itself.
 */
package com.velnerio.feature.contract

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.velnerio.core.ai.AiService
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.ScanImageViewer
import com.velnerio.core.scan.ServerScanAiService
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MigrationSource
import com.velnerio.core.server.ServerClient
import com.velnerio.core.ui.R
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.FlexTabRoot
import com.velnerio.core.ui.navigation.HomeRecentItem
import com.velnerio.feature.contract.assistant.ContractAssistant
import com.velnerio.feature.contract.data.ContractDatabase
import com.velnerio.feature.contract.data.ContractRepository
import com.velnerio.feature.contract.data.ContractStore
import com.velnerio.feature.contract.domain.ContractRecent
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractStats
import com.velnerio.feature.contract.migration.ContractMigrationSource
import com.velnerio.feature.contract.server.FileContractOutbox
import com.velnerio.feature.contract.server.ServerContractStore
import com.velnerio.feature.contract.ui.batch.ContractBatchScreen
import com.velnerio.feature.contract.ui.home.ContractRouteArgs
import com.velnerio.feature.contract.ui.home.HomeTab
import com.velnerio.feature.contract.ui.review.ContractReviewScreen
import com.velnerio.feature.contract.ui.scan.ContractScanScreen
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Navigates only while [entry] is resumed, so callbacks from a screen that is
 * no longer in front do not change the back stack.
 */
fun NavHostController.navigateFrom(entry: NavBackStackEntry, route: Any) {
    if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) navigate(route)
}

/**
 * Pops only when entry is the top entry, so a late or repeated close callback from an already
 * removed screen cannot pop an unrelated one.
 */
fun NavHostController.popFrom(entry: NavBackStackEntry) {
    if (currentBackStackEntry?.id == entry.id) popBackStack()
}

/**
 * If [entry] is current and the entry behind it is the Home route, pops back
 * through Home inclusive; otherwise pops just the current entry.
 */
fun NavHostController.popQuickActionReview(entry: NavBackStackEntry) {
    // Callbacks from an entry that is no longer on top are ignored.
    if (currentBackStackEntry?.id != entry.id) return
    // Only a Home entry directly beneath qualifies, which is the Home that the scan destination
    // inserts in place of itself before pushing review or batch.
    val quickActionHome = previousBackStackEntry
        ?.takeIf { it.destination.hasRoute(ContractHomeRoute::class) }
    // With inclusive true this removes the review entry and the Home under it; popBackStack
    // returns false when it finds no such destination, and then only the single pop below runs.
    if (quickActionHome == null || !popBackStack(quickActionHome.destination.id, true)) {
        popBackStack()
    }
}

/**
 * Navigates only if [entry] is still the current destination.
 */
fun NavHostController.navigateIfCurrent(entry: NavBackStackEntry, route: Any) {
    // Checks position in the back stack rather than lifecycle state, so unlike navigateFrom it
    // also navigates while the entry is on top but not yet resumed.
    val isCurrentReview = currentBackStackEntry?.id == entry.id
    if (isCurrentReview) navigate(route)
}

class ContractFeature(
    context: Context,
    private val ai: AiService,
    private val storage: ScanStorage,
    private val server: ServerClient? = null,
    private val media: MediaClient? = null,
) : FeatureEntry {

    override val id = "contract"
    override val title = "계약서 관리"
    override val description = "계약서를 스캔해 표로 저장하고 바로 찾아봐요"
    override val icon: ImageVector = Icons.Rounded.Description
    override val illustration = R.drawable.illus_contract
    override val icon3d = FlexImages.flatContract

    private val appContext: Context = context.applicationContext
    /**
     * Only scans use the server-mode storage; localRepository and migrationSource below still get
     * the original storage and its layout.
     */
    private val scanStorage: ScanStorage = if (server != null) storage.serverMode() else storage

    /**
     * Built only on first use; in server mode the repository getter never reaches it because
     * serverStore is non-null.
     */
    private val localRepository: ContractRepository by lazy {
        ContractRepository(ContractDatabase.get(appContext).contractDao(), storage)
    }
    val serverMode: Boolean get() = server != null
    /**
     * Null whenever server is null; scanDir is passed as a lambda, so the category directory is
     * not resolved here, and unsent changes go to an outbox directory under filesDir.
     */
    private val serverStore: ServerContractStore? by lazy {
        server?.let {
            ServerContractStore(
                server = it,
                media = media,
                scanDir = { scanStorage.categoryDir("contract") },
                outbox = FileContractOutbox(File(appContext.filesDir, "server_outbox/contracts")),
            )
        }
    }

    /** 서버 모드라면 원격 저장소, 아니면 기존 로컬 Room. */
    internal val repository: ContractStore get() = serverStore ?: localRepository

    /**
     * Points at the existing local contracts.db file and the original scans root, not at the
     * server-mode paths.
     */
    val migrationSource: MigrationSource by lazy {
        ContractMigrationSource(appContext.getDatabasePath("contracts.db"), storage.scansRoot)
    }

    /**
     * Does nothing in local mode; runCatching swallows any refresh failure so becoming visible
     * never throws from here.
     */
    suspend fun onAppVisible() {
        val store = serverStore ?: return
        runCatching { store.refresh() }
    }

    /**
     * Local mode has no pending uploads, so it emits a constant 0.
     */
    fun unsentCount(): Flow<Int> = serverStore?.observeUnsent() ?: flowOf(0)

    /**
     * This method and the two sign-in hooks below only forward to the server store and are no-ops
     * in local mode.
     */
    suspend fun clearServerData() {
        serverStore?.clearAll()
    }

    suspend fun onSignedOut(userId: String) {
        serverStore?.onSignedOut(userId)
    }

    suspend fun onSignedIn(userId: String) {
        serverStore?.onSignedIn(userId)
    }

    /**
     * The server scan service needs both server and media; with only a server, scans fall back to
     * the plain ai while records still use the server store.
     */
    private val scanAi: AiService by lazy {
        if (server != null && media != null) {
            // onScan links each local image path to its contract and document ids inside
            // serverStore.
            ServerScanAiService(
                delegate = ai,
                server = server,
                media = media,
                onScan = { localPath, contractId, docId ->
                    serverStore?.rememberScan(localPath, contractId, docId)
                },
            )
        } else {
            ai
        }
    }

    /**
     * ::repository is passed as the provider, so ContractDeps resolves the server or local store
     * on its first access; since server never changes, that choice is stable.
     */
    private val deps = ContractDeps(appContext, scanAi, scanStorage, ::repository, server)

    /** 회원 관리 하위 기능. */
    val memberFeature: FeatureEntry by lazy { MemberFeature(deps) }

    /**
     * Each emission of all records is turned into summary text for the date at that moment,
     * computed on Default; an upstream error ends the flow with a single null instead of
     * propagating.
     */
    override fun summary(): Flow<String?> =
        repository.observeAll().map<List<ContractRecord>, String?> { ContractStats.summaryText(it, LocalDate.now()) }
            .flowOn(Dispatchers.Default).catch { emit(null) }

    /**
     * Same pipeline as summary, with limit passed through and an empty list emitted on error.
     */
    override fun recent(limit: Int): Flow<List<HomeRecentItem>> =
        repository.observeAll().map { ContractRecent.items(it, limit) }
            .flowOn(Dispatchers.Default).catch { emit(emptyList()) }

    override val startRoute: Any = ContractHomeRoute()
    override val tabRoute: Any = ContractTabRoute
    /**
     * The quick action opens scanning directly; see the scan destination for how the stack is
     * rearranged afterwards.
     */
    override val quickActionRoute: Any = ContractScanRoute
    override val requiresAi = true

    /**
     * Lazy, so serverStore is already decided when built; in local mode localIdOf is null and
     * memberAnchorOf yields null for every id.
     */
    override val assistant: FeatureAssistant by lazy {
        ContractAssistant(
            contracts = { repository.getAll() },
            // 서버 모드일 때만 서버 ID를 로컬 ID로 변환한다.
            localIdOf = serverStore?.let { store -> store::localIdOf },
            memberAnchorOf = { id -> serverStore?.memberAnchorOf(id) },
        )
    }

    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        builder.composable<ContractHomeRoute> { backStackEntry ->
            val route = remember(backStackEntry) {
                // Decoding is remembered per back stack entry; if the arguments cannot be decoded,
                // a default ContractHomeRoute is used instead of crashing.
                runCatching { backStackEntry.toRoute<ContractHomeRoute>() }.getOrElse { ContractHomeRoute() }
            }
            ContractHomeDestination(
                deps = deps,
                entry = backStackEntry,
                args = route,
                mode = ContractRouteArgs.homeOf(route),
                navController = navController,
            )
        }

        builder.composable<ContractTabRoute> { backStackEntry ->
            FlexTabRoot(tabKey = "contract") {
                // The tab always shows the contracts tab with default home arguments, whatever was
                // passed.
                ContractHomeDestination(deps, backStackEntry, ContractHomeRoute(), HomeTab.Contracts, navController)
            }
        }

        builder.composable<ContractScanRoute> { backStackEntry ->
            ContractScanScreen(
                deps = deps,
                onImported = { scan ->
                    if (navController.currentBackStackEntry?.id == backStackEntry.id) {
                        // Replaces the scan entry with Home, then pushes review; for a stack [X,
                        // Scan] this gives [X, Home, Review], so saving pops to this Home while
                        // closing pops Review and Home back to X.
                        navController.navigate(ContractHomeRoute()) {
                            popUpTo<ContractScanRoute> { inclusive = true }
                        }
                        navController.navigate(ContractReviewRoute(scan.originalPath, fromQuickAction = true))
                    }
                },
                onBatch = { batch ->
                    if (navController.currentBackStackEntry?.id == backStackEntry.id) {
                        // Same replacement as the single-scan case, then the batch screen is
                        // pushed with the scanned paths and labels.
                        navController.navigate(ContractHomeRoute()) {
                            popUpTo<ContractScanRoute> { inclusive = true }
                        }
                        navController.navigate(
                            ContractBatchRoute(batch.paths, batch.labels, fromQuickAction = true),
                        )
                    }
                },
                onCancel = { navController.popFrom(backStackEntry) },
            )
        }

        builder.composable<ContractReviewRoute> { backStackEntry ->
            val r = backStackEntry.toRoute<ContractReviewRoute>()
            // onSaved writes title, member anchor and id into the entry below before popping, so
            // that screen can read them once it is back on top.
            ContractReviewScreen(
                deps = deps,
                imagePath = r.imagePath,
                onClose = {
                    if (r.fromQuickAction) navController.popQuickActionReview(backStackEntry)
                    else navController.popFrom(backStackEntry)
                },
                onSaved = { savedId, title ->
                    navController.previousBackStackEntry?.savedStateHandle?.apply {
                        set("contract.saved.name", title)
                        set("contract.saved.anchor", r.memberAnchorContractId)
                        set("contract.saved.id", savedId)
                    }
                    navController.popFrom(backStackEntry)
                },
                onOpenAiAccount = { navController.navigateFrom(backStackEntry, AppRoutes.AiAccount()) },
                onOpenViewer = { path ->
                    navController.navigateFrom(
                        backStackEntry,
                        ContractScanViewerRoute(
                            imagePath = path,
                            title = "스캔 이미지",
                            displayName = "계약서_스캔_" + LocalDate.now()
                                .format(DateTimeFormatter.BASIC_ISO_DATE),
                        ),
                    )
                },
                memberAnchorContractId = r.memberAnchorContractId,
            )
        }

        builder.composable<ContractBatchRoute> { backStackEntry ->
            val r = backStackEntry.toRoute<ContractBatchRoute>()
            // Saving reports the first title, or an empty string for an empty list, plus the
            // count; no id or anchor is written for batches.
            ContractBatchScreen(
                deps = deps,
                imagePaths = r.imagePaths,
                labels = r.labels,
                onClose = {
                    if (r.fromQuickAction) navController.popQuickActionReview(backStackEntry)
                    else navController.popFrom(backStackEntry)
                },
                onSaved = { count, titles ->
                    navController.previousBackStackEntry?.savedStateHandle?.apply {
                        set("contract.saved.name", titles.firstOrNull() ?: "")
                        set("contract.saved.batch_count", count)
                    }
                    navController.popFrom(backStackEntry)
                },
                onOpenAiAccount = { navController.navigateFrom(backStackEntry, AppRoutes.AiAccount()) },
                onOpenViewer = { path ->
                    navController.navigateFrom(
                        backStackEntry,
                        ContractScanViewerRoute(
                            imagePath = path,
                            title = "가져온 이미지",
                            displayName = "계약서_" +
                                LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE),
                        ),
                    )
                },
            )
        }

        builder.composable<ContractScanViewerRoute> { backStackEntry ->
            val r = backStackEntry.toRoute<ContractScanViewerRoute>()
            // The viewer only ever pops itself.
            ScanImageViewer(
                imagePath = r.imagePath,
                title = r.title,
                onBack = { navController.popFrom(backStackEntry) },
                displayName = r.displayName,
            )
        }

    }
}
