/*
 * Home screen navigation destination. It builds a HomeViewModel from the container's features and
 * AI service, collects its flows with lifecycle awareness, and passes them to HomeScreen together
 * with callbacks. Every navigation callback goes through one navigate lambda, which acts only
 * while this back-stack entry is RESUMED and shows an error snackbar when navigateSafely returns
 * false. Quick tiles, tool shortcuts and the nullable calendar and add-record callbacks depend on
 * which feature types are registered, so a missing feature just drops its entries.
 */
package com.velnerio.app.home

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.annotation.DrawableRes
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velnerio.app.AppContainer
import com.velnerio.app.navigation.navigateSafely
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexServiceItem
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.HomeRecentItem
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.contract.ContractFeature
import com.velnerio.feature.grip.GripCatalogRoute
import com.velnerio.feature.grip.GripFeature
import com.velnerio.feature.grip.GripQuizRoute
import com.velnerio.feature.inventory.InventoryFeature
import com.velnerio.feature.inventory.InventoryHomeRoute
import com.velnerio.feature.inventory.InventoryStockRoute

import kotlinx.coroutines.launch

@Composable
fun HomeDestination(
    container: AppContainer,
    navController: NavHostController,
    entry: NavBackStackEntry,
    brandTrailing: (@Composable () -> Unit)? = null,
) {
    // The initializer runs only when the current ViewModelStoreOwner has no HomeViewModel yet, so
    // later changes to container are not picked up by an existing instance.
    val homeViewModel: HomeViewModel = viewModel {
        HomeViewModel(container.features, container.aiService)
    }
    val aiState by homeViewModel.aiState.collectAsStateWithLifecycle()
    val recentHistory by homeViewModel.summaries.collectAsStateWithLifecycle()
    val historyLoaded by homeViewModel.summariesLoaded.collectAsStateWithLifecycle()
    val recentWork by homeViewModel.recent.collectAsStateWithLifecycle()
    // The lifecycle is read as Compose state so the BackHandler's enabled flag recomputes whenever
    // the entry enters or leaves RESUMED.
    val lifecycleState by entry.lifecycle.currentStateAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val activity = LocalActivity.current

    // Keyed on Unit, this runs once each time the destination enters composition. Later returns to
    // the screen rely on the ON_RESUME callback below.
    LaunchedEffect(Unit) { homeViewModel.refreshCreditIfStale() }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { homeViewModel.onResumed() }

    // 이전 백스택 항목이 있고 현재 항목이 RESUMED 상태일 때만 Back → 앱 종료.
    // 활성 여부는 고정값 대신 현재 라이프사이클 상태로 판단한다.
    val hasPrevious = remember(entry) { navController.previousBackStackEntry != null }
    // When a previous entry exists, Back would normally pop to it. This handler intercepts that
    // and finishes the activity instead, and does nothing if no activity is available.
    BackHandler(enabled = hasPrevious && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) { activity?.finish() }

    // The current state is read at call time, not from the observed state, so a tap arriving after
    // navigation has started is dropped. Because of the && short-circuit, navigateSafely is not
    // even called then and no snackbar appears. For example, a double tap navigates once, and the
    // second tap finds the entry below RESUMED.
    val navigate: (Any) -> Unit = remember(entry, navController, scope) {
        { route ->
            if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !navController.navigateSafely(route)) {
                scope.launch {
                    // Dismissing the visible snackbar first makes repeated failures replace it,
                    // rather than wait in SnackbarHostState's queue behind the earlier message.
                    snackbarHostState.currentSnackbarData?.dismiss()
                    snackbarHostState.showFlexSnackbar("지금은 이 화면을 열 수 없어요. 앱을 다시 실행해 주세요.", BannerTone.Error)
                }
            }
        }
    }
    // Tab links go through navigate, so they get the same RESUMED check and failure snackbar.
    val toTab = rememberTabLink(navigate)

    val features = container.features
    // Only the first InventoryFeature is used. When there is none, this is null, and so are
    // onOpenCalendar and onAddRecord below.
    val inventoryFeature = remember(features) { features.firstOrNull { it is InventoryFeature } }
    // remember(features) rebuilds tiles and shortcuts only when a different list instance is
    // passed.
    val quickTiles = remember(features) { homeQuickTiles(features) }
    val toolShortcuts = remember(features) { homeToolShortcuts(features) }

    // onQuickTile maps a tapped item back to its route by key, and the first tile with that key
    // wins. Tile keys must stay unique, and an unknown key does nothing.
    HomeScreen(
        aiState = aiState,
        features = features,
        summaries = recentHistory,
        summariesLoaded = historyLoaded,
        recent = recentWork,
        quickTiles = quickTiles.map { it.item },
        snackbarHostState = snackbarHostState,
        onQuickTile = { item -> quickTiles.firstOrNull { it.item.key == item.key }?.route?.let(navigate) },
        onOpenFeature = { feature -> toTab(feature.id, feature.startRoute) },
        onOpenCalendar = inventoryFeature?.let {
            { navigate(InventoryHomeRoute(view = "calendar")) }
        },
        onOpenRecent = { recent -> navigate(recent.route) },
        onAddRecord = inventoryFeature?.let { feature ->
            { navigate(HomeLogic.quickActionRoute(feature)) }
        },
        onOpenAiAccount = { navigate(AppRoutes.AiAccount()) },
        onAskByVoice = {
            if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // Voice input uses the same RESUMED gate as navigate but gives no feedback when
                // skipped.
                container.assistant.startListening()
            }
        },
        toolShortcuts = toolShortcuts,
        onOpenShortcut = { shortcut -> navigate(shortcut.route) },
        brandTrailing = brandTrailing,
    )
}

/**
 * Yields one stock shortcut for the first InventoryFeature, or an empty list when there is none.
 */
private fun homeToolShortcuts(features: List<FeatureEntry>): List<HomeToolShortcut> = buildList {
    features.firstOrNull { it is InventoryFeature }?.let { feature ->
        add(
            HomeToolShortcut(
                key = "inventory-stock",
                featureId = feature.id,
                title = "재고 현황",
                subtitle = "지금 있는 재고를 한눈에",
                icon3d = FlexImages.flatInventory,
                route = InventoryStockRoute(),
            ),
        )
    }
}

/** 홈 빠른 실행 타일. 표시 항목([item]) 과 탭 시 여는 앱 내부 경로([route])를 한 곳에서 묶는다. */
private data class HomeTile(val item: FlexServiceItem, val route: Any)

/**
 * 등록된 기능 목록으로부터 홈 빠른 실행 타일과 각 경로를 파생한다.
 * 핸들러는 key 매칭으로 [HomeTile.route] 만 내비게이션한다.
 */
private fun homeQuickTiles(features: List<FeatureEntry>): List<HomeTile> = buildList {
    /**
     * The any check guarantees that the first call in the route below finds a match instead of
     * throwing.
     */
    if (features.any { it is InventoryFeature }) {
        add(
            HomeTile(
                FlexServiceItem(
                    key = "inventory-add",
                    label = "재고 추가",
                    icon3d = FlexImages.flatInventory,
                    tint = PastelTone.Orange.container,
                ),
                route = HomeLogic.quickActionRoute(features.first { it is InventoryFeature }),
            ),
        )
    }
    /**
     * Tile order is fixed by these blocks, not by the feature list: features [Grip, Inventory]
     * give inventory-add, grip-quiz, grip-price.
     */
    if (features.any { it is ContractFeature }) {
        add(
            HomeTile(
                FlexServiceItem(
                    key = "contract-add",
                    label = "계약서 추가",
                    icon3d = FlexImages.flatScan,
                    tint = PastelTone.Blue.container,
                ),
                route = HomeLogic.quickActionRoute(features.first { it is ContractFeature }),
            ),
        )
    }
    /**
     * Grip tiles use fixed routes and never pass the feature to HomeLogic. One GripFeature adds
     * two tiles.
     */
    if (features.any { it is GripFeature }) {
        add(
            HomeTile(
                FlexServiceItem(
                    key = "grip-quiz",
                    label = "그립 추천",
                    icon3d = FlexImages.flatGrip,
                    tint = PastelTone.Green.container,
                ),
                route = GripQuizRoute,
            ),
        )
        // The price tile opens the catalog route and is added only together with the quiz tile.
        add(
            HomeTile(
                FlexServiceItem(
                    key = "grip-price",
                    label = "그립 가격표",
                    icon3d = FlexImages.flatPrice,
                    tint = FlexV3.tintPink,
                ),
                route = GripCatalogRoute,
            ),
        )
    }
}
