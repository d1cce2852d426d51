package com.velnerio.core.scan

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** 분석 진행 오버레이가 단계 목록을 어떻게 보여 줄지 계산하는 순수 함수들. */
object AnalysisProgressMath {

    /** 단계 한 개의 현재 상태. 완료/진행/대기 셋 중 하나. 음수 [currentStep] 은 0 으로 본다. */
    fun stateOf(index: Int, currentStep: Int): StepState {
        val current = currentStep.coerceAtLeast(0)
        return when {
            // With current 1, step 0 is Done, step 1 Active and step 2 Pending.
            index < current -> StepState.Done
            index == current -> StepState.Active
            else -> StepState.Pending
        }
    }

    /** 진행 단계를 한 줄 요약으로 묶는다.
     *  예) "3단계 중 2단계, AI가 읽는 중" / 모든 단계가 끝났으면 "3단계 모두 끝났어요" / 빈 목록이면 빈 문자열. */
    fun summary(steps: List<String>, currentStep: Int): String {
        if (steps.isEmpty()) return ""
        // The upper bound is size, not size-1, so an index past the last step gives the finished
        // text. With 3 steps, 5 becomes 3 and reads "3단계 모두 끝났어요".
        val current = currentStep.coerceIn(0, steps.size)
        return if (current >= steps.size) {
            "${steps.size}단계 모두 끝났어요"
        } else {
            val activeLabel = steps.getOrElse(current) { "" }
            "${steps.size}단계 중 ${current + 1}단계, $activeLabel"
        }
    }
}
