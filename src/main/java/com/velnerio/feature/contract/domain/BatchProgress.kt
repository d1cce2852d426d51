package com.velnerio.feature.contract.domain

/**
 * 분석 배치의 진행. 화면이 "2/5 분석 중"을 그릴 때 쓴다.
 *
 * 실패를 함께 센다.
 */
data class BatchProgress(
    val total: Int,
    val queued: Int,
    val running: Int,
    val done: Int,
    val failed: Int,
    val skipped: Int,
) {
    val active: Boolean get() = queued > 0 || running > 0

    /** 지금 몇 번째인가. 끝난 건과 실패한 건, 실행 중인 건을 더한다. */
    val position: Int get() = done + failed + running

    /**
     * With only queued items, position is 0, so the line shows 1/total.
     */
    val line: String?
        get() = if (active) "${position.coerceAtLeast(1)}/$total 분석 중" else null

    /** 0~1. 실행 중인 건은 반만 센다. 전체가 0이면 1이다. */
    val fraction: Float get() {
        if (total <= 0) return 1f
        // total 4, done 1, running 1 gives 0.375. Skipped items never count, so any skip keeps it
        // below 1.
        return (done + failed + running * 0.5f) / total.toFloat()
    }
}
