/*
 * Connects a document scanner and a multi-image picker to a ScanImportViewModel, and hands
 * finished results back to the caller through callbacks. The scanner and picker send their results
 * and errors into the view model. Three effects watch its state for an imported scan, a batch or
 * an error. Each effect clears the value it finds and then forwards it. The state also decides
 * when the source chooser and intro sheets appear. The returned ContractScanLauncher carries the
 * same view model, so ContractScanImportOverlay can read its import progress.
 */
package com.velnerio.feature.contract.ui.common

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CropFree
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.ScanIntroSheet
import com.velnerio.core.scan.ScanSource
import com.velnerio.core.scan.ScanSourceDefaults
import com.velnerio.core.scan.ScanSourceSheet
import com.velnerio.core.scan.ScanTip
import com.velnerio.core.scan.rememberDocumentScanner
import com.velnerio.core.scan.rememberImagePicker
import com.velnerio.core.ui.components.LoadingOverlay
import com.velnerio.core.ui.components.PastelTone

/**
 * 계약 스캔 파이프라인 — 문서 스캐너(카메라·갤러리/파일)를 세우고 결과를 **돌려만 준다**.
 *
 * @param onImported 가져온 스캔 한 장.
 * @param onBatch 여러 장을 고른 묶음 가져오기 결과.
 * @param onMessage 가져오지 못했을 때 — 화면이 그릴 한 줄 문자열이다.
 * @param onCancelled 스캔을 접었을 때.
 */
@Composable
fun rememberContractScanLauncher(
    appContext: Context,
    storage: ScanStorage,
    onImported: (ImportedScan) -> Unit,
    onBatch: (ImportedBatch) -> Unit,
    onMessage: (String) -> Unit,
    onCancelled: () -> Unit = {},
): ContractScanLauncher {
    // The factory is rebuilt only when appContext or storage changes. The viewModel call uses it
    // only when no instance exists yet under the key.
    val factory = remember(appContext, storage) {
        viewModelFactory {
            initializer { ScanImportViewModel(appContext, storage, createSavedStateHandle()) }
        }
    }
    // Because the key is fixed, every call under the same ViewModelStoreOwner gets the same
    // instance and shares its state.
    val viewModel: ScanImportViewModel = viewModel(key = "contract.scan.import", factory = factory)
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These wrappers let long-lived effects and lambdas call the latest callbacks the caller
    // passed, without restarting anything.
    val currentOnImported by rememberUpdatedState(onImported)
    val currentOnBatch by rememberUpdatedState(onBatch)
    val currentOnMessage by rememberUpdatedState(onMessage)
    val currentOnCancelled by rememberUpdatedState(onCancelled)

    val scanner = rememberDocumentScanner(
        onScanned = viewModel::onScanned,
        onCancelled = { currentOnCancelled() },
        onError = viewModel::onScannerError,
    )
    // Allows up to 20 picks. Scanner and picker errors both go to the view model, which reports
    // them back through state.error.
    val picker = rememberImagePicker(
        onPicked = viewModel::onPicked,
        onCancelled = { currentOnCancelled() },
        onError = viewModel::onScannerError,
        maxItems = 20,
    )

    // 완료된 가져오기·묶음·오류를 **전달만** 하고 곧장 비운다.
    LaunchedEffect(state.imported) {
        // The value is captured before it is consumed, so the callback still receives it after the
        // state slot is cleared.
        val captured = state.imported ?: return@LaunchedEffect
        viewModel.consumeImported()
        currentOnImported(captured)
    }
    LaunchedEffect(state.batch) {
        val captured = state.batch ?: return@LaunchedEffect
        viewModel.consumeBatch()
        currentOnBatch(captured)
    }
    LaunchedEffect(state.error) {
        val captured = state.error ?: return@LaunchedEffect
        viewModel.consumeError()
        currentOnMessage(captured)
    }

    // 소스 선택 시트 + 첫 진입 설명.
    if (state.chooserVisible) {
        ScanSourceSheet(
            onPick = { source ->
                when (source) {
                    // Only the camera path goes through requestScan, with memberAnchorId and a
                    // deferred launch. The view model decides whether the scanner opens.
                    ScanSource.Camera -> viewModel.requestScan(viewModel.memberAnchorId) { scanner.launch() }
                    // 갤러리·파일은 소스 시트만 닫고 바로 연다.
                    ScanSource.Gallery, ScanSource.Files -> {
                        // The chooser is closed before the picker opens, so the sheet is not left
                        // on screen behind the system picker.
                        viewModel.dismissChooser()
                        picker.pick(source)
                    }
                }
            },
            onDismiss = {
                viewModel.dismissChooser()
                currentOnCancelled()
            },
            title = "계약서를 어떻게 가져올까요?",
            subtitle = "여러 장을 고르면 AI가 차례로 읽어 한 번에 저장해요",
            options = ScanSourceDefaults.options(
                cameraDescription = "입회신청서 한 장을 깔끔하게 스캔해요",
            ),
        )
    }

    // Start closes the intro and then opens the scanner. Dismissing it closes the intro and counts
    // as a cancel. The skip checkbox reads and writes state.skipIntro.
    if (state.introVisible) {
        ScanIntroSheet(
            title = "계약서를 스캔할게요",
            subtitle = "입회신청서 한 장을 반듯하게 찍어 주세요",
            onStart = {
                viewModel.dismissIntro()
                scanner.launch()
            },
            onDismiss = {
                viewModel.dismissIntro()
                currentOnCancelled()
            },
            tips = ContractScanTips,
            skipNextTime = state.skipIntro,
            onSkipNextTimeChange = viewModel::setSkipIntro,
        )
    }

    // Callers get a stable launcher object until the view model, scanner or picker instance
    // changes.
    return remember(viewModel, scanner, picker) {
        ContractScanLauncher(viewModel, { scanner.launch() }, { source -> picker.pick(source) })
    }
}

/**
 * 가져오기 진행 중 오버레이를 보여 준다 — 여러 장일 때만 진행 장 수와 진행률을 붙인다.
 */
@Composable
fun ContractScanImportOverlay(launcher: ContractScanLauncher) {
    val state by launcher.viewModel.state.collectAsStateWithLifecycle()
    val importProgress = state.importProgress
    // importProgress is (done, total). For example, null gives the generic text, (0, 1) gives text
    // with no count, and (3, 5) shows "3/5".
    val label = when {
        importProgress == null -> "스캔을 가져오고 있어요"
        importProgress.second <= 1 -> "이미지를 가져오고 있어요"
        else -> "이미지를 가져오고 있어요 ${importProgress.first}/${importProgress.second}"
    }
    // A fraction is produced only when total is above 1, so the division never uses zero. For
    // example, (3, 5) gives 0.6, while null or a single item gives null.
    val progress = importProgress
        ?.takeIf { it.second > 1 }
        ?.let { (done, total) -> done.toFloat() / total }

    // Visibility comes from state.importing alone. Progress and label only change what is shown
    // while the overlay is visible.
    LoadingOverlay(
        visible = state.importing,
        message = label,
        detail = "원본은 그대로 보관해요",
        progress = progress,
    )
}

/** 계약서 스캔 안내 팁. */
private val ContractScanTips = listOf(
    ScanTip(
        Icons.Rounded.Description,
        "종이를 평평하게",
        "가입경로·결제방식 체크가 잘 보이게 펴 주세요",
        PastelTone.Blue,
    ),
    ScanTip(
        Icons.Rounded.WbSunny,
        "밝은 곳에서",
        "그림자가 지지 않게 밝은 곳에서 찍어 주세요",
        PastelTone.Orange,
    ),
    ScanTip(
        Icons.Rounded.CropFree,
        "네 모서리가 보이게",
        "맨 아래 날짜와 서명란까지 화면에 들어오게 해 주세요",
        PastelTone.Green,
    ),
)
