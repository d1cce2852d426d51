package com.velnerio.feature.contract.domain

import kotlinx.serialization.Serializable

/**
 * 실패한 한 건. 실패 종류와 업체를 함께 둔다.
 */
@Serializable
data class BatchFailure(
    val kind: BatchFailureKind,
    /** 한 줄 설명(배너용). */
    val title: String,
    /** 업체명. */
    val provider: String? = null,
)
