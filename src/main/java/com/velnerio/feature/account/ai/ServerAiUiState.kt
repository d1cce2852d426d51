package com.velnerio.feature.account.ai

import com.velnerio.core.server.model.AdminAiSettings
import com.velnerio.core.server.model.AiKeyTest
import com.velnerio.core.server.model.AiUsage
import com.velnerio.core.server.model.MyAiStatus

/**
 * 서버 AI 관리 화면 상태.
 *
 * @property isAdmin 관리자 여부.
 * @property loading 로드 중.
 * @property settings 서버 AI 설정(관리자용).
 * @property usage AI 사용 현황.
 * @property mine 내 AI 상태.
 * @property error 오류 메시지.
 * @property keySheetOpen 키 입력 sheet 열림.
 * @property savingKey 키 저장 중.
 * @property keyError 키 오류 메시지.
 * @property savingLimits 한도 저장 중.
 * @property testingKey 키 테스트 중.
 * @property keyTest 키 테스트 결과.
 */
data class ServerAiUiState(
    val isAdmin: Boolean,
    val loading: Boolean = true,
    val settings: AdminAiSettings? = null,
    val usage: AiUsage? = null,
    val mine: MyAiStatus? = null,
    val error: String? = null,
    val keySheetOpen: Boolean = false,
    val savingKey: Boolean = false,
    val keyError: String? = null,
    val savingLimits: Boolean = false,
    val testingKey: Boolean = false,
    val keyTest: AiKeyTest? = null,
)
