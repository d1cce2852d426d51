package com.velnerio.feature.contract.ui.common

import com.velnerio.core.scan.ScanSource

/**
 * 스캔-가져오기 흐름을 시작시키는 간단 트리거입니다. 스캐너 실행은 [launchScanner],
 * 갤러리·파일 선택은 [launchPicker]로 화면이 주입합니다.
 */
class ContractScanLauncher internal constructor(
    internal val viewModel: ScanImportViewModel,
    private val launchScanner: () -> Unit,
    private val launchPicker: (ScanSource) -> Unit,
) {
    /** 스캔 가져오기 시작을 뷰모델에 요청합니다. */
    fun start(memberAnchorContractId: Long = -1L) {
        // -1L is passed whenever the caller gives no anchor contract id.
        viewModel.requestStart(memberAnchorContractId)
    }

    /** 출처 선택 없이 카메라 스캔을 요청합니다. */
    fun startCamera(memberAnchorContractId: Long = -1L) {
        // launchScanner goes to the view model instead of being called here.
        viewModel.requestScan(memberAnchorContractId, launchScanner)
    }

    /** 고른 출처로 진행합니다: 카메라는 스캐너, 갤러리·파일은 선택기. */
    fun pick(source: ScanSource) {
        when (source) {
            // Camera chosen here always uses the default anchor id, never a caller-supplied one.
            ScanSource.Camera -> startCamera()
            ScanSource.Gallery, ScanSource.Files -> launchPicker(source)
        }
    }
}
