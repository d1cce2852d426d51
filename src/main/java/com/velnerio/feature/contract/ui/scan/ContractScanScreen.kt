/*
 * Shows the screen where the user picks how to bring in a contract: camera, gallery or files. The
 * import itself is handled by a launcher from rememberContractScanLauncher. That launcher gets the
 * caller's onImported and onBatch callbacks plus a snackbar message callback. Its view model state
 * drives a back-press block, and an overlay is drawn on top of the Scaffold inside one shared Box.
 */
package com.velnerio.feature.contract.ui.scan

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.scan.ScanSource
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.contract.ContractDeps
import com.velnerio.feature.contract.ui.common.ContractScanImportOverlay
import com.velnerio.feature.contract.ui.common.ImportedBatch
import com.velnerio.feature.contract.ui.common.ImportedScan
import com.velnerio.feature.contract.ui.common.rememberContractScanLauncher
import kotlinx.coroutines.launch

/**
 * 계약서 추가 화면입니다 — 카메라 스캔 / 갤러리 / 파일 중 가져오기 방식을 고릅니다.
 *
 * 가져오기가 끝나면 한 건은 [ImportedScan], 여러 건은 [ImportedBatch] 로 콜백합니다.
 */
@Composable
fun ContractScanScreen(
    deps: ContractDeps,
    onImported: (ImportedScan) -> Unit,
    onBatch: (ImportedBatch) -> Unit,
    onCancel: () -> Unit,
) {
    // Remembered so the same host survives recomposition; the Scaffold's FlexSnackbarHost and
    // showMessage both use this one instance.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Keyed on scope, so the lambda is rebuilt only if scope changes. Each call launches its own
    // coroutine to show the message. The trailing Unit makes the lambda return Unit instead of the
    // Job that launch returns.
    val showMessage = remember(scope) { { msg: String -> scope.launch { snackbarHostState.showFlexSnackbar(msg) }; Unit } }

    Box(modifier = Modifier.fillMaxSize()) {
        // Created once inside the Box so the source rows, the BackHandler and
        // ContractScanImportOverlay all work with the same launcher and view model.
        val scan = rememberContractScanLauncher(
            appContext = deps.appContext,
            storage = deps.storage,
            onImported = onImported,
            onBatch = onBatch,
            onMessage = showMessage,
        )
        // Collected only while the lifecycle is at least STARTED. Its importing flag turns the
        // BackHandler below on and off.
        val scanState by scan.viewModel.state.collectAsStateWithLifecycle()

        Scaffold(
            topBar = {
                FlexTopBar(
                    title = "계약서 추가",
                    onBack = onCancel,
                    containerColor = FlexColors.white,
                    showDivider = false,
                )
            },
            snackbarHost = { FlexSnackbarHost(snackbarHostState) },
            containerColor = FlexColors.white,
            contentWindowInsets = FlexWindowInsets.systemBars,
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .contentMaxWidth(),
            ) {
                FlexPageTitle(
                    title = "계약서를 어떻게 가져올까요?",
                    subtitle = "여러 장을 고르면 AI가 차례로 읽어 한 번에 저장해요",
                )
                // Each row passes a different ScanSource to the same scan.pick call. Results come
                // back through the onImported or onBatch callbacks handed to the launcher.
                SourceRow(
                    title = "카메라로 스캔",
                    subtitle = "입회신청서 한 장을 깔끔하게 스캔해요",
                    icon = FlexImages.flatCamera,
                    onClick = { scan.pick(ScanSource.Camera) },
                )
                SourceRow(
                    title = "갤러리에서 가져오기",
                    subtitle = "여러 장을 한 번에 골라도 돼요 (최대 20장)",
                    icon = FlexImages.flatGallery,
                    onClick = { scan.pick(ScanSource.Gallery) },
                )
                SourceRow(
                    title = "파일에서 가져오기",
                    subtitle = "사진이나 PDF 파일을 골라요",
                    icon = FlexImages.flatFile,
                    onClick = { scan.pick(ScanSource.Files) },
                )
            }
        }

        // 가져오는 중에는 뒤로가기를 막고 진행 오버레이를 표시합니다.
        BackHandler(enabled = scanState.importing) { /* 가져오기가 끝나기 전까지 뒤로가기 무시 */ }
        // Placed after the Scaffold in the Box, so it is drawn above the title and rows rather
        // than beneath them.
        ContractScanImportOverlay(scan)
    }
}

/**
 * 가져오기 방식 한 줄입니다 — 3D 아이콘 + 제목 + 부가 설명으로 구성됩니다.
 */
@Composable
private fun SourceRow(
    title: String,
    subtitle: String,
    icon: Int,
    onClick: () -> Unit,
) {
    // Icon style, padding and chevron are fixed here, so the three source rows can differ only in
    // text, icon and click action.
    FlexMenuRow(
        title = title,
        subtitle = subtitle,
        icon3d = icon,
        onClick = onClick,
        iconStyle = FlexRowIconStyle.Plain,
        modifier = Modifier.padding(horizontal = 4.dp),
        showChevron = true,
    )
}
