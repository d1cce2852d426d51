package com.velnerio.feature.contract.domain

import kotlinx.serialization.Serializable

/**
 * 진행 중인 작업의 구체 단계 (진짜 진행률이 아니라 지금 무엇을 하는지).
 */
@Serializable
enum class BatchStage(val label: String) {
    /** 사진 보정(다듬기) 중. */
    Enhancing("다듬는 중"),
    /** 글자 인식 중. */
    Reading("글자 찾는 중"),
    /** AI가 읽는 중. */
    Asking("AI가 읽는 중"),
}
