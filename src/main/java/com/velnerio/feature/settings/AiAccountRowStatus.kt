package com.velnerio.feature.settings

/** 설정 첫 줄의 한 줄 상태를 담는다. [needsAttention]가 false면 정상, true면 확인 필요. */
data class AiAccountRowStatus(
    val text: String,
    val needsAttention: Boolean,
)
