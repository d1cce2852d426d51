package com.velnerio.core.server

import kotlinx.serialization.json.Json

/** 클라이언트가 보내고 받는 모든 페이로드의 직렬화 설정. */
val ServerJson: Json = Json {
    // The server may add fields, so unknown keys are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    isLenient = true
    // 잘못된 값(null, 알 수 없는 enum 등)은 기본값으로 대체.
    coerceInputValues = true
}
