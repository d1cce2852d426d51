package com.velnerio.feature.assistant.server

/**
 * The assistant server calls. Every method returns an [ApiResult].
 */
interface AssistantApi {

    suspend fun ask(request: AskRequest): ApiResult<AssistantResponse>

    suspend fun continueTurn(request: ContinueRequest): ApiResult<AssistantResponse>

    /**
     * Takes a turnId like the one in AskRequest; success carries no data.
     */
    suspend fun cancel(turnId: String): ApiResult<Unit>

    suspend fun undo(token: String): ApiResult<UndoResponse>

    suspend fun confirm(token: String): ApiResult<ConfirmResponse>
}
