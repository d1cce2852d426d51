package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** AI 키 본문 — 평문 키는 [toString] 마스킹. */
@Serializable
data class AiKeyBody(val key: String) {
    /**
     * Replaces the generated data-class toString, which would print the key.
     */
    override fun toString(): String = "AiKeyBody(***)"
}
