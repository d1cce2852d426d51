package com.velnerio.core.ai

/**
 * 공급사의 모델 목록 항목.
 *
 * @property id 모델 식별자.
 * @property displayName 표시명.
 */
data class AiModelOption(
    val id: String,
    val displayName: String,
)
