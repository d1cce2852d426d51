/*
 * Maps each assistant operation to a fixed server path, encodes its request with assistantJson,
 * sends it through the injected post function and decodes the reply into a typed result. ask,
 * continueTurn, undo and confirm all go through the private call helper, while cancel posts
 * directly and ignores the reply text. The class keeps no state beyond post, so the methods can be
 * called in any order.
 */
package com.velnerio.feature.assistant.server

import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

/**
 * Real [AssistantApi] over the shared transport. The injected [post] posts a JSON body to a path and
 * returns the raw reply as an [ApiResult].
 */
class JsonAssistantApi(
    private val post: suspend (path: String, body: String) -> ApiResult<String>,
) : AssistantApi {

    override suspend fun ask(request: AskRequest): ApiResult<AssistantResponse> =
        call(PATH_ASK, AskRequest.serializer(), request, AssistantResponse.serializer())

    override suspend fun continueTurn(request: ContinueRequest): ApiResult<AssistantResponse> =
        call(PATH_CONTINUE, ContinueRequest.serializer(), request, AssistantResponse.serializer())

    /**
     * Any successful reply becomes Unit without reading its body, so cancel can fail only with the
     * transport's own error, never with bad_response.
     */
    override suspend fun cancel(turnId: String): ApiResult<Unit> {
        val body = assistantJson.encodeToString(TurnRequest.serializer(), TurnRequest(turnId))
        return when (val raw = post(PATH_CANCEL, body)) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.Err -> raw
        }
    }

    /**
     * undo and confirm send the same TokenRequest shape and differ only in path and reply type.
     */
    override suspend fun undo(token: String): ApiResult<UndoResponse> =
        call(PATH_UNDO, TokenRequest.serializer(), TokenRequest(token), UndoResponse.serializer())

    override suspend fun confirm(token: String): ApiResult<ConfirmResponse> =
        call(PATH_CONFIRM, TokenRequest.serializer(), TokenRequest(token), ConfirmResponse.serializer())

    /** Serialise [body], post it, and decode the reply into [answer]; a transport error is returned as-is and a malformed reply maps to a `bad_response` error. */
    private suspend fun <B : Any, R : Any> call(
        path: String,
        bodySerializer: KSerializer<B>,
        body: B,
        answer: KSerializer<R>,
    ): ApiResult<R> {
        // Encoding happens before posting, so an encoding exception is thrown to the caller rather
        // than returned as an ApiResult.
        val payload = assistantJson.encodeToString(bodySerializer, body)
        return when (val raw = post(path, payload)) {
            is ApiResult.Err -> raw
            is ApiResult.Ok -> try {
                ApiResult.Ok(assistantJson.decodeFromString(answer, raw.value))
            } catch (e: CancellationException) {
                throw e
            } catch (_: SerializationException) {
                badResponse()
            } catch (_: IllegalArgumentException) {
                // Catches argument failures raised while building the decoded object, which are
                // not SerializationException, so they also map to bad_response.
                badResponse()
            }
        }
    }

    /**
     * Callers can match on the stable "bad_response" code, and the second argument is the message
     * shown to the user.
     */
    private fun badResponse(): ApiResult.Err =
        ApiResult.Err(
            AssistantApiError(
                "bad_response",
                "서버의 답을 읽지 못했어요. 잠시 후 다시 시도해 주세요.",
            ),
        )

    companion object {
        const val PATH_ASK = "/ai/assistant"
        const val PATH_CONTINUE = "/ai/assistant/continue"
        const val PATH_CANCEL = "/ai/assistant/cancel"
        const val PATH_UNDO = "/ai/assistant/undo"
        const val PATH_CONFIRM = "/ai/assistant/confirm"
    }
}
