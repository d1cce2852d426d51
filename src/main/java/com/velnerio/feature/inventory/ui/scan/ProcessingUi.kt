package com.velnerio.feature.inventory.ui.scan

import com.velnerio.core.scan.ScanProcessingPhase

/** 화면이 그릴 장당 후처리 상태 — 원본 경로 하나에 정리 중인 미리보기 하나가 짝을 이룬다. */
data class ProcessingUi(
    val originalPath: String,
    val cleanPath: String? = null,
    val phase: ScanProcessingPhase = ScanProcessingPhase.Enhancing,
)
