package com.velnerio.core.common

import kotlinx.serialization.json.Json

/** 앱 전역 Json 설정. 미지 필드 무시, 누락 필드 기본값. */
val appJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    isLenient = true
    // An unknown enum value, or null for a non-null field, falls back to the property's default
    // instead of failing.
    coerceInputValues = true
}
