package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AnalysisQuality
import kotlinx.serialization.json.JsonObject

/**
 * 스크린샷 분석 1회 호출의 입력. 가독성을 위해 한 곳으로 묶는다.
 * [feature]는 어느 기능의 호출인지 나타내는 라벨이며, 미지정이면 null.
 */
internal class VisionCall(
    val model: String,
    val instructions: String,
    val userText: String,
    val image: EncodedImage,
    val schemaName: String,
    val schema: JsonObject,
    val quality: AnalysisQuality,
    val maxOutputTokens: Int,
    val feature: String? = null,
)
