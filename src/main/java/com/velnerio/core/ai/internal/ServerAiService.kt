/*
 * Server-mode implementation of AiService that sends every AI request to Claude through a gateway,
 * so the user never enters an API key. On construction it loads the saved analysis quality in a
 * background coroutine and then completes a one-shot gate. setQuality, extract and chatWithTools
 * each wait on that gate before they read or write quality. extract sends one vision completion
 * and turns the reply into a JSON object. chatWithTools opens a gateway tool session and hands it
 * to ToolChatLoop, which runs the caller's execute callback on the device, and the errors it maps
 * go through serverView.
 */
package com.velnerio.core.ai.internal

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiGateway
import com.velnerio.core.ai.AiModelOption
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput
import com.velnerio.core.ai.AnalysisQuality
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ai.ExtractionRequest
import com.velnerio.core.ai.ExtractionResult
import com.velnerio.core.ai.ProviderState
import com.velnerio.core.ai.ServerAiReason
import com.velnerio.core.ai.ToolChatRequest
import com.velnerio.core.ai.ToolChatResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

/**
 * **서버 모드 AI 서비스.**
 *
 * API 키 없이 게이트웨이([AiGateway])를 거쳐 Claude 를 부른다.
 *  - **분석(읽기)**: 단발 구조화 추출
 *  - **AI 직원(쓰기)**: 도구 호출 루프를 돌리고, 도구 실행은 여기 기기가 한다.
 *
 * 모델은 [ModelCatalog] 의 고정 모델이고, 사용자가 고르는 설정은 분석 정확도 하나뿐이다.
 */
class ServerAiService(private val appContext: Context, gateway: AiGateway) : AiService {

    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the whole scope, and IO
     * suits the disk reads and network calls. The same scope is handed to ClaudeApi.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so the store is first created inside the init coroutine on the IO dispatcher.
     */
    private val store by lazy { AccountStore(appContext) }
    private val encoder by lazy { ApiImageEncoder() }

    /** 한 번 만들어 재사용한다. */
    private val claudeApi by lazy { ClaudeApi(scope = scope, gateway = ClaudeGatewayEndpoint(gateway.baseUrl)) }

    /** 게이트웨이 세션 토큰 — [GatewayTokens.withToken] 으로 호출에 붙인다. */
    private val tokens = GatewayTokens(gateway)

    // ── 상태 ──
    private val _state = MutableStateFlow(serverState(AnalysisQuality.DEFAULT, loaded = false))
    /**
     * Until the init coroutine finishes, this shows DEFAULT quality with loaded = false.
     */
    override val state: StateFlow<AiAccountState> = _state.asStateFlow()
    /**
     * Completed only in the init coroutine's finally block, so waiters are released whether or not
     * reading the stored quality succeeded.
     */
    private val loaded = CompletableDeferred<Unit>()

    // 저장된 분석 정확도 꺼내오기 — 실패하면 기본값.
    init {
        // runCatching already turns a failed read into DEFAULT. The finally block still marks the
        // state loaded and opens the gate if building the state itself throws, so later calls
        // cannot hang.
        scope.launch {
            try {
                // For example, if store.read() throws or the stored name cannot be converted,
                // quality becomes AnalysisQuality.DEFAULT.
                val quality = runCatching { AccountStore.toState(store.read()).quality }
                    .getOrDefault(AnalysisQuality.DEFAULT)
                _state.value = serverState(quality, loaded = true)
            } finally {
                _state.update { it.copy(loaded = true) }
                loaded.complete(Unit)
            }
        }
    }

    // ── 로그인 (서버 모드 — 키를 쓰지 않는다) ──

    override suspend fun login(provider: AiProvider, apiKey: String): AiResult<CreditStatus> =
        AiResult.Err(AiError.Unknown(provider, NO_KEYS_DETAIL))

    /**
     * Server mode keeps no keys, so logout, provider switching and model choice are deliberate
     * no-ops.
     */
    override suspend fun logout(provider: AiProvider) = Unit

    override suspend fun setActiveProvider(provider: AiProvider) = Unit

    override suspend fun setModel(provider: AiProvider, modelId: String) = Unit

    /** 분석 정확도 단계 — 서버 모드가 붙들고 있는 유일한 AI 설정. */
    override suspend fun setQuality(quality: AnalysisQuality) {
        withContext(Dispatchers.IO) {
            try {
                // Waiting here matters because the init coroutine replaces the whole state. If a
                // user's choice were applied first, the later load would overwrite it with the
                // older stored quality.
                loaded.await()
                // The value is saved before the in-memory state changes. If edit throws, the state
                // keeps its previous quality, and only the exception class is logged.
                store.edit { it[AccountStore.QUALITY] = quality.name }
                _state.update { it.copy(quality = quality) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (failure: Exception) {
                // 취소는 재던진다. 나머지 저장 실패는 로그만 남긴다 (종류만 — 경로·메시지는 싣지 않는다).
                Log.w(TAG, "분석 정확도 저장 실패 (${failure::class.java.simpleName})")
            }
        }
    }

    /** 서버 모드는 모델 선택지를 내놓지 않는다 — 빈 목록. */
    override suspend fun availableModels(provider: AiProvider): AiResult<List<AiModelOption>> =
        AiResult.Ok(emptyList())

    /**
     * Always reports OK. Credit problems surface only when a real call is refused, as
     * ServerRefused(SHOP_CREDIT).
     */
    override suspend fun checkCredit(provider: AiProvider): AiResult<CreditStatus> =
        AiResult.Ok(CreditStatus.OK)

    override suspend fun refreshCreditIfStale() = Unit

    // ── 분석(읽기) — 단발 호출 ──
    override suspend fun extract(request: ExtractionRequest): AiResult<ExtractionResult> =
        withContext(Dispatchers.IO) {
            // Waits so the stored quality is used instead of the DEFAULT placeholder held before
            // loading.
            loaded.await()
            val provider = AiProvider.CLAUDE
            val quality = _state.value.quality
            // The model is chosen from the quality step, and the same quality also travels in
            // VisionCall.
            val model = ModelCatalog.analysisModel(provider, quality)
            // The clock starts before image encoding, so elapsedMillis covers encoding, the
            // network call and JSON parsing.
            val startedAt = SystemClock.elapsedRealtime()

            // The encoder is given the size limits for this provider and model. An
            // ImageEncodeException message is passed to the user, while any other failure reports
            // only its class name.
            val image = try {
                val limits = ImageScaleMath.limits(provider, model)
                encoder.encode(request.imageFile, limits)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ImageEncodeException) {
                return@withContext AiResult.Err(AiError.ImageProblem(provider, e.message))
            } catch (e: Throwable) {
                // 알 수 없는 예외는 메시지를 싣지 않는다 — 종류만.
                return@withContext AiResult.Err(AiError.ImageProblem(provider, e::class.java.simpleName))
            }

            val call = VisionCall(
                model = model,
                instructions = request.instructions,
                userText = PromptBuilder.userText(request.task, request.ocrLines),
                image = image,
                schemaName = PromptBuilder.schemaName(request.schemaName),
                schema = request.jsonSchema,
                quality = quality,
                maxOutputTokens = request.maxOutputTokens,
                feature = request.feature?.headerValue,
            )

            val completion = try {
                // Getting the token is inside the try, so a failure to get a token is mapped and
                // logged just like a failed completion.
                tokens.withToken { token -> claudeApi.complete(token, call) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                // mapError yields an AiError for the model, and serverView then rewrites it. For
                // example, InsufficientCredit becomes ServerRefused(SHOP_CREDIT), while a network
                // error passes through unchanged.
                val error = serverView(claudeApi.mapError(t, model))
                // 본문은 기록하지 않는다 — 오류 종류만.
                Log.w(TAG, "AI extraction failed (server): ${error::class.java.simpleName}")
                return@withContext AiResult.Err(error)
            }

            // 스키마에서 빠진 키는 채운다. JSON 객체를 얻지 못하면 실패로 돌린다.
            val json = runCatching {
                // Three cases end in null: extractObject finds no object, fillMissing returns
                // something that is not a JsonObject, or either step throws, which runCatching
                // absorbs.
                JsonText.extractObject(completion.text)
                    ?.let { StrictSchema.fillMissing(it, request.jsonSchema) as? JsonObject }
            }.getOrNull()
            // The truncated flag decides which message is shown, so a reply cut off by the output
            // limit is not reported as malformed JSON.
            if (json == null) {
                // 응답이 잘렸으면 그렇다고 알린다.
                val detail = if (completion.truncated) {
                    "응답이 길어서 중간에 끊겼어요."
                } else {
                    "AI 응답이 JSON 형식이 아니에요."
                }
                return@withContext AiResult.Err(AiError.BadResponse(provider, detail))
            }
            // If the gateway reports no model, the requested model is used in its place.
            AiResult.Ok(
                ExtractionResult(
                    json = json,
                    provider = provider,
                    model = completion.model ?: model,
                    elapsedMillis = SystemClock.elapsedRealtime() - startedAt,
                ),
            )
        }

    // ── AI 직원(쓰기) — 도구 호출 루프 ──
    override suspend fun chatWithTools(
        request: ToolChatRequest,
        execute: suspend (AiToolCall) -> AiToolOutput,
    ): AiResult<ToolChatResult> = withContext(Dispatchers.IO) {
        // Waits for the initial load like extract does, although the model here comes from the
        // request or from DEFAULT quality, not from the stored quality.
        loaded.await()
        // A blank model string counts as missing. For example, a request model of " " falls back
        // to the DEFAULT-quality analysis model.
        val provider = AiProvider.CLAUDE
        // 요청에 모델이 없거나 비어 있으면 기본 정확도의 분석 모델.
        val model = request.models[provider]?.takeIf { it.isNotBlank() }
            ?: ModelCatalog.analysisModel(provider, AnalysisQuality.DEFAULT)

        // 끝 도구가 목록에 없으면 시작하지 않는다.
        val toolNames = request.tools.map { it.name }
        // For example, with tools [search, save] and finalToolName "finish", the call fails with
        // Unknown before any network request or tool run.
        if (request.finalToolName !in toolNames.toSet()) {
            return@withContext AiResult.Err(
                AiError.Unknown(provider, "final tool missing: ${request.finalToolName}"),
            )
        }

        // Timing starts after validation and includes opening the session and every loop round.
        val startedAt = SystemClock.elapsedRealtime()

        // 세션 열기까지만 failedChat 이 맡는다 — 도구 실행 실패는 루프가 따로 다룬다.
        val session = try {
            // The whole GatewayTokens object is passed, so the session can attach tokens to each
            // of its own requests.
            claudeApi.openGatewayToolSession(
                tokens,
                ToolSessionConfig(
                    model = model,
                    instructions = request.instructions,
                    tools = request.tools,
                    maxOutputTokens = request.maxOutputTokens,
                    history = request.history,
                    userText = request.userText,
                    effort = request.effort,
                    feature = request.feature?.headerValue,
                ),
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // A failure here has not yet run any tool, so it is mapped just like a failed
            // completion.
            return@withContext failedChat(model, t)
        }

        // 도구 호출 루프는 [ToolChatLoop] 공용 구현 — 도구 실패는 종류만 로그로 남긴다.
        return@withContext when (val outcome = ToolChatLoop.run(session, request, execute, { call, e ->
            Log.w(TAG, "Tool ${call.name} failed (${e::class.java.simpleName})")
        })) {
            is ToolChatLoop.Outcome.Answered -> AiResult.Ok(
                ToolChatResult(
                    finalInput = outcome.finalInput,
                    text = outcome.text,
                    toolCalls = outcome.toolCalls,
                    provider = provider,
                    model = outcome.model ?: model,
                    elapsedMillis = SystemClock.elapsedRealtime() - startedAt,
                    usage = outcome.usage,
                    rounds = outcome.rounds,
                ),
            )
            is ToolChatLoop.Outcome.TurnFailed -> failedChat(model, outcome.error)
            // The loop ended without an answer, which is reported as a BadResponse with the fixed
            // hint to shorten the question.
            ToolChatLoop.Outcome.NoAnswer -> AiResult.Err(AiError.BadResponse(provider, NO_ANSWER_DETAIL))
            // A timeout of the whole loop is reported as a Network error, not as a refusal.
            ToolChatLoop.Outcome.TimedOut -> AiResult.Err(AiError.Network(provider, TOOL_CHAT_TIMEOUT_DETAIL))
        }
    }

    // ── 내부 ──

    /** 오류를 서버 모드 관점([serverView])으로 바꾸고 종류만 로그로 남긴다. */
    private fun failedChat(model: String, error: Throwable): AiResult.Err {
        // This is the same mapping extract uses, so both paths report credit, auth and permission
        // failures as ServerRefused.
        val mapped = serverView(claudeApi.mapError(error, model))
        Log.w(TAG, "AI tool chat failed (server): ${mapped::class.java.simpleName}")
        return AiResult.Err(mapped)
    }

    companion object {
        /**
         * Shared by every log line in this class. Those lines carry only error class names, never
         * response bodies or file paths.
         */
        private const val TAG = "FlexAi"

        /** [chatWithTools] 의 고정 안내 문구. */
        private const val NO_ANSWER_DETAIL = "답을 정리하지 못했어요. 질문을 조금 더 짧게 해 주세요."

        /**
         * The message shown when ToolChatLoop reports TimedOut.
         */
        private const val TOOL_CHAT_TIMEOUT_DETAIL = "응답이 너무 오래 걸려서 멈췄어요."

        /** 서버 모드의 계정 상태 — Claude 만 로그인된 것으로 보인다. */
        fun serverState(quality: AnalysisQuality, loaded: Boolean): AiAccountState =
            AiAccountState(
                claude = ProviderState(
                    AiProvider.CLAUDE,
                    true,
                    null,
                    ModelCatalog.analysisModel(AiProvider.CLAUDE, quality),
                    CreditStatus.OK,
                    0L,
                    false,
                ),
                openAi = ProviderState(
                    AiProvider.OPENAI,
                    false,
                    null,
                    ModelCatalog.defaultModel(AiProvider.OPENAI),
                    CreditStatus.UNKNOWN,
                    0L,
                    false,
                ),
                activeProvider = AiProvider.CLAUDE,
                quality = quality,
                loaded = loaded,
                serverMode = true,
            )

        /**
         * Returned by login for any provider, because server mode relies on the shared gateway
         * key.
         */
        private const val NO_KEYS_DETAIL = "서버 모드에서는 API 키를 쓰지 않아요. " +
            "관리자가 넣은 공용 키를 써요."

        /**
         * 크레딧·인증·권한 오류를 [AiError.ServerRefused] 로 바꾼다.
         * 그 밖의 오류는 그대로 통과시킨다.
         */
        fun serverView(error: AiError): AiError = when (error) {
            is AiError.InsufficientCredit -> AiError.ServerRefused(ServerAiReason.SHOP_CREDIT)
            is AiError.InvalidKey, is AiError.NotLoggedIn -> AiError.ServerRefused(ServerAiReason.SESSION_ENDED)
            is AiError.PermissionDenied -> AiError.ServerRefused(ServerAiReason.FORBIDDEN)
            else -> error
        }
    }
}
