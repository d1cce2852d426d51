package com.velnerio.core.ai

import kotlinx.coroutines.flow.StateFlow

/**
 * AI 추출 서비스.
 *
 * 라이브 API를 호출하는 메서드는 [AiResult]를 반환한다 (예외를 던지지 않음).
 */
interface AiService {
    /** 계정 상태. */
    val state: StateFlow<AiAccountState>

    /** 텍스트에서 필드를 추출한다. */
    suspend fun extract(request: ExtractionRequest): AiResult<ExtractionResult>

    /**
     * 자연어 채팅 + tool use. 모델이 낸 [AiToolCall]은 [execute]로 실행해
     * 결과([AiToolOutput])를 받는다.
     */
    suspend fun chatWithTools(
        request: ToolChatRequest,
        execute: suspend (AiToolCall) -> AiToolOutput,
    ): AiResult<ToolChatResult>

    /** [provider]의 크레딧 상태를 확인한다. */
    suspend fun checkCredit(provider: AiProvider): AiResult<CreditStatus>

    /** [provider]에 [apiKey]로 로그인하고 크레딧 상태를 돌려준다. */
    suspend fun login(provider: AiProvider, apiKey: String): AiResult<CreditStatus>

    /** [provider]에서 로그아웃한다. */
    suspend fun logout(provider: AiProvider)

    /** 마지막 확인이 만료됐을 때 크레딧을 재확인한다. */
    suspend fun refreshCreditIfStale()

    /** 활성 공급사를 [provider]로 바꾼다. */
    suspend fun setActiveProvider(provider: AiProvider)

    /** [provider]가 사용할 모델을 바꾼다. */
    suspend fun setModel(provider: AiProvider, modelId: String)

    /** 분석 품질([AnalysisQuality])을 바꾼다. */
    suspend fun setQuality(quality: AnalysisQuality)

    /** [provider]의 사용 가능한 모델 목록을 받아온다. */
    suspend fun availableModels(provider: AiProvider): AiResult<List<AiModelOption>>
}
