package com.velnerio.feature.contract.ui.common

/**
 * 가져온 원본 사진 경로와, 그 사진이 묶일 앵커 계약 id.
 */
data class ImportedScan(
    val originalPath: String,
    val memberAnchorContractId: Long,
)
