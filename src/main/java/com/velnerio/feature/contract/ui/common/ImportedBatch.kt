package com.velnerio.feature.contract.ui.common

/** 한 번에 가져온 사진 경로([paths])와 그 라벨([labels]) 묶음. */
data class ImportedBatch(
    val paths: List<String>,
    val labels: List<String>,
)
