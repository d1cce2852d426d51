package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * An absent permOverrides key and an explicit null both decode as null.
 */
@Serializable
data class ApproveBody(
    /** 권한별 재정의 값 map. */
    val permOverrides: Map<String, Boolean>? = null,
)
