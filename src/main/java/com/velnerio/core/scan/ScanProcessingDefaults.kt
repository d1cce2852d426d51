/*
 * Supplies timing values and the per-phase title, subtitle and chip text for the scan processing
 * card, with reduced motion shortening or skipping the waits.
 */
package com.velnerio.core.scan

import kotlin.math.max

object ScanProcessingDefaults {
    const val REVEAL_MILLIS = 650
    const val MIN_SWEEP_MILLIS = 1_100L
    const val HOLD_MILLIS = 1_400L
    const val REDUCED_HOLD_MILLIS = 800L

    /**
     * Returns the time still needed to reach the minimum sweep. With 400 ms elapsed it returns
     * 700, and from 1100 ms on it returns 0. Negative elapsed counts as 0, and reduced motion
     * always gives 0.
     */
    fun remainingSweep(elapsedMillis: Long, reducedMotion: Boolean): Long {
        if (reducedMotion) return 0L
        return max(0L, MIN_SWEEP_MILLIS - elapsedMillis.coerceAtLeast(0L))
    }

    fun title(phase: ScanProcessingPhase): String = when (phase) {
        ScanProcessingPhase.Enhancing -> "스캔을 다듬고 있어요"
        ScanProcessingPhase.Done -> "깔끔하게 다듬었어요"
        ScanProcessingPhase.Failed -> "원본 그대로 사용할게요"
    }

    fun subtitle(phase: ScanProcessingPhase): String = when (phase) {
        ScanProcessingPhase.Enhancing -> "그림자와 배경을 지우고 글자를 또렷하게 만들고 있어요"
        ScanProcessingPhase.Done -> "원본도 그대로 보관해 두었어요"
        ScanProcessingPhase.Failed -> "이번 스캔은 보정하지 못했지만 원본으로 계속할 수 있어요"
    }

    fun chip(phase: ScanProcessingPhase): String = when (phase) {
        ScanProcessingPhase.Enhancing -> "보정하는 중"
        ScanProcessingPhase.Done -> "보정 완료"
        ScanProcessingPhase.Failed -> "원본 사용"
    }

    fun finishDelay(reducedMotion: Boolean): Long =
        if (reducedMotion) REDUCED_HOLD_MILLIS else REVEAL_MILLIS + HOLD_MILLIS
}
