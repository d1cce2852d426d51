package com.velnerio.feature.contract.ui.common

import com.velnerio.core.ui.components.ReviewMode

/** 결과 보기 모드([ReviewMode])를 읽고 바꾸는 상태 홀더입니다. */
class ContractReviewModeState internal constructor(
    private val current: () -> ReviewMode,
    private val change: (ReviewMode) -> Unit,
) {
    /**
     * Each read calls the lambda, so the value is never cached here.
     */
    val mode: ReviewMode
        get() = current()

    /** 보기 모드를 바꿉니다. */
    fun select(mode: ReviewMode) = change(mode)
}
