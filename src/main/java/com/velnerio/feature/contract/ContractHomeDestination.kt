/*
 * Binds the contract home screen to navigation. It reads the server's current user, decides
 * whether export is allowed and provides that value to everything under ContractHomeScreen. Each
 * screen callback becomes a navigation call tied to this back stack entry: review and batch go
 * through navigateIfCurrent, the AI account and scan viewer through navigateFrom, and back through
 * leaveScreen with the current tab bar.
 */
package com.velnerio.feature.contract

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.LocalFlexTabBar
import com.velnerio.core.ui.navigation.leaveScreen
import com.velnerio.feature.contract.ui.common.LocalExportAllowed
import com.velnerio.feature.contract.ui.home.ContractHomeScreen
import com.velnerio.feature.contract.ui.home.HomeTab

@Composable
fun ContractHomeDestination(
    deps: ContractDeps,
    entry: NavBackStackEntry,
    args: ContractHomeRoute,
    mode: HomeTab,
    navController: NavHostController,
) {
    // The tab bar is read here during composition because the onBack lambda cannot read a
    // composition local itself.
    val tabBar = LocalFlexTabBar.current
    // This is null when there is no server or the collected flow holds no user.
    val user: User? = deps.server?.user?.collectAsStateWithLifecycle()?.value
    // Without a server every export is allowed; otherwise the user needs the export permission.
    val exportAllowed = if (deps.server != null) {
        // Comparing with true makes a missing user or missing permissions count as false, so
        // export stays off until a user with permissions is loaded.
        user?.permissions?.contains("export.data") == true
    } else {
        true
    }
    CompositionLocalProvider(LocalExportAllowed provides exportAllowed) {
        ContractHomeScreen(
            deps = deps,
            args = args,
            resultHandle = entry.savedStateHandle,
            mode = mode,
            onBack = { navController.leaveScreen(entry, tabBar) },
            onOpenReview = { scan ->
                navController.navigateIfCurrent(
                    entry,
                    ContractReviewRoute(
                        imagePath = scan.originalPath,
                        memberAnchorContractId = scan.memberAnchorContractId,
                    ),
                )
            },
            onOpenBatch = { batch ->
                navController.navigateIfCurrent(
                    entry,
                    ContractBatchRoute(batch.paths, batch.labels),
                )
            },
            onOpenAiAccount = { navController.navigateFrom(entry, AppRoutes.AiAccount()) },
            onOpenViewer = { path, title, displayName ->
                navController.navigateFrom(
                    entry,
                    ContractScanViewerRoute(path, title, displayName),
                )
            },
        )
    }
}
