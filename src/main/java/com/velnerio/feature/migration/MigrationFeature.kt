/*
 * Registers the phone-to-server migration as a navigable feature. It exposes fixed metadata for
 * the feature list and the start route. When the migration route is composed, it builds a view
 * model around a new runner. That runner gets the server and media clients, the sources, this
 * install's id and a preferences-backed progress store, all bound to the application context.
 */
package com.velnerio.feature.migration

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MigrationSource
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.platform.AndroidDevice
import com.velnerio.core.ui.R
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.navigation.FeatureEntry

/**
 * 이 폰의 기록을 서버로 옮기는 기능. 출처는 [sources] 중 어느 것이든 될 수 있다.
 */
class MigrationFeature(
    context: Context,
    private val server: ServerClient,
    private val media: MediaClient,
    private val sources: List<MigrationSource>,
) : FeatureEntry {

    /**
     * The application context is kept rather than the passed one, so the install id and progress
     * store built later never hold a shorter-lived context.
     */
    private val appContext = context.applicationContext

    override val id = "migration"

    override val title = "이 폰의 기록을 서버로 옮기기"

    override val description = "폰에 있는 회원·계약·재고 기록을 서버로 한 번 옮겨요"

    override val icon: ImageVector = Icons.Rounded.CloudUpload

    override val illustration = R.drawable.illus_inventory

    override val icon3d: Int? = FlexImages.flatStorage

    override val requiresAi = false

    override val startRoute: Any = MigrationRoute

    /**
     * Each call builds a fresh runner, and it is only called from the view model initializer.
     */
    private fun runner() = MigrationRunner(
        server,
        media,
        sources,
        installId = AndroidDevice.installId(appContext),
        progress = PrefsProgressStore(appContext),
    )

    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        // The factory runs only when this back-stack entry has no view model yet, so
        // recompositions keep the same runner and its progress.
        builder.composable<MigrationRoute> { entry ->
            val vm: MigrationViewModel = viewModel(
                factory = viewModelFactory { initializer { MigrationViewModel(runner()) } },
            )
            // 이 화면이 아직 맨 위에 있을 때만 닫는다.
            MigrationScreen(vm, onBack = { if (entry.id == navController.currentBackStackEntry?.id) navController.popBackStack() })
        }
    }
}
