/*
 * Adapts the OpenAI Responses API to the ProviderApi contract. It lists vision models, probes a
 * key and model, runs single-image structured extraction, runs multi-turn tool chat and classifies
 * thrown errors into AiError. Client sets are built per API key through a ClientPool and shared by
 * all calls, and release clears that pool. complete sends a request shape, steps down to a simpler
 * shape on a BadRequest, then read turns the Response into a Completion. A tool session keeps one
 * growing input list: send adds tool results, the whole list is replayed because store is false,
 * and readTurn appends the model's output items for the next turn.
 */
package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiModelOption
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiTool
import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AnalysisQuality
import com.velnerio.core.ai.ChatRole
import com.velnerio.core.ai.TokenUsage
import com.velnerio.core.ai.ToolChatEffort
import com.openai.client.OpenAIClient
import com.openai.client.okhttp.OpenAIOkHttpClient
import com.openai.core.JsonValue
import com.openai.core.RequestOptions
import com.openai.errors.BadRequestException
import com.openai.errors.NotFoundException
import com.openai.errors.OpenAIInvalidDataException
import com.openai.errors.OpenAIIoException
import com.openai.errors.OpenAIRetryableException
import com.openai.errors.OpenAIServiceException
import com.openai.errors.PermissionDeniedException
import com.openai.errors.RateLimitException
import com.openai.errors.UnauthorizedException
import com.openai.models.Reasoning
import com.openai.models.ReasoningEffort
import com.openai.models.responses.EasyInputMessage
import com.openai.models.responses.FunctionTool
import com.openai.models.responses.Response
import com.openai.models.responses.ResponseCreateParams
import com.openai.models.responses.ResponseFormatTextJsonSchemaConfig
import com.openai.models.responses.ResponseFunctionToolCall
import com.openai.models.responses.ResponseIncludable
import com.openai.models.responses.ResponseInputContent
import com.openai.models.responses.ResponseInputImage
import com.openai.models.responses.ResponseInputItem
import com.openai.models.responses.ResponseInputText
import com.openai.models.responses.ResponseOutputItem
import com.openai.models.responses.ResponseOutputMessage
import com.openai.models.responses.ResponseStatus
import com.openai.models.responses.ResponseTextConfig
import com.openai.models.responses.ToolChoiceOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CancellationException

/** OpenAI provider backed by the Responses API. */
internal class OpenAiApi(scope: CoroutineScope) : ProviderApi {

    /**
     * One client per purpose. The extraction and tool clients share the base client's HTTP
     * stack via `withOptions` and retry only once.
     */
    private class Clients(
        val base: OpenAIClient,
        val extraction: OpenAIClient,
        val tools: OpenAIClient,
    )

    override val provider = AiProvider.OPENAI

    /**
     * Client sets are made per API key by createClients. Closing a set closes only the base
     * client, because extraction and tools are derived from it with withOptions.
     */
    private val pool = ClientPool(
        scope = scope,
        factory = ::createClients,
        closer = { it.base.close() },
    )

    private fun createClients(apiKey: String): Clients {
        // The base client allows two SDK retries and has a 30-second default timeout. A non-blank
        // base-URL system property replaces the SDK default, and a missing or blank one leaves it
        // unchanged.
        val base = OpenAIOkHttpClient.builder()
            .apiKey(apiKey)
            .apply { System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.let { baseUrl(it) } }
            .timeout(QUICK_TIMEOUT)
            .maxRetries(2)
            .build()
        // The extraction and tools clients differ from base only in allowing one retry; their
        // timeouts come from the per-request options below.
        return Clients(
            base = base,
            extraction = base.withOptions { it.maxRetries(1) },
            tools = base.withOptions { it.maxRetries(1) },
        )
    }

    /**
     * Pool access, which may build a new client set on first use of a key, runs on the IO
     * dispatcher.
     */
    private suspend fun clients(apiKey: String): Clients =
        withContext(Dispatchers.IO) { pool.get(apiKey) }

    /**
     * Clears the pool; any later call goes back through pool.get for its key.
     */
    override fun release() {
        pool.clear()
    }

    /**
     * Per-request timeouts override the client default on each call: 30 s for listing and probing,
     * 5 minutes for extraction and 60 s per tool-chat request.
     */
    private val quickOptions = RequestOptions.builder().timeout(QUICK_TIMEOUT).build()

    private val extractionOptions = RequestOptions.builder().timeout(EXTRACTION_TIMEOUT).build()

    private val toolOptions = RequestOptions.builder().timeout(TOOL_TIMEOUT).build()

    /** Vision-capable chat models, newest first, with the default model moved to the front. */
    override suspend fun listModels(apiKey: String): List<AiModelOption> {
        val models = clients(apiKey).base.async().models().list(quickOptions).await().data()
        val pairs = mutableListOf<Pair<Long, AiModelOption>>()
        for (model in models) {
            // A model whose id cannot be read is skipped rather than failing the whole list.
            val id = runCatching { model.id() }.getOrNull() ?: continue
            if (!ModelCatalog.isOpenAiVisionChatModel(id)) continue
            // An unreadable creation time becomes 0, so such models sort after every model with a
            // positive timestamp.
            val created = runCatching { model.created() }.getOrDefault(0L)
            pairs += created to AiModelOption(id = id, displayName = ModelCatalog.prettyOpenAiName(id))
        }
        // Example: creation times 300, 100 and 200 sort to 300, 200, 100 before withDefaultFirst
        // moves the default id to the front.
        val ordered = pairs.sortedByDescending { it.first }.map { it.second }
        return ModelCatalog.withDefaultFirst(ordered, "gpt-6-astra")
    }

    override suspend fun probe(apiKey: String, model: String) {
        // Smallest useful request: a fixed prompt, 16 output tokens and nothing stored. The
        // response is discarded; a rejected key or model surfaces as the thrown exception, which
        // callers can pass to mapError.
        val params = ResponseCreateParams.builder()
            .model(model)
            .input("Reply with OK.")
            .maxOutputTokens(PROBE_MAX_TOKENS)
            .store(false)
            .build()
        clients(apiKey).base.async().responses().create(params, quickOptions).await()
    }

    /**
     * One Responses API call, degrading one step at a time **only on a provably unsupported
     * field** (reasoning effort → strict JSON Schema → give up). A BadRequest whose message
     * clearly concerns the image/input itself is never retried with other settings, so a
     * legitimately rejected picture cannot loop the degrade chain.
     */
    override suspend fun complete(apiKey: String, call: VisionCall): Completion {
        val client = clients(apiKey).extraction
        // The same normalized schema is used either as strict structured output or, when it is not
        // an object schema, only as text inside the system prompt.
        val normalized = StrictSchema.normalize(call.schema)
        val wantEffort = effortFor(call.quality)
        val wantStrict = StrictSchema.isObjectSchema(normalized)
        // Exactly one of structured and promptSchema is set. Degrading later moves the schema from
        // the first to the second; it never drops it.
        var shape = RequestShape(
            effort = wantEffort,
            structured = if (wantStrict) normalized else null,
            promptSchema = if (wantStrict) null else normalized,
        )

        // attempt counts degrade steps. Trace: a BadRequest naming reasoning sets effort to null
        // (attempt 1), a second naming the schema moves it into the prompt (attempt 2), and a
        // third finds no knob left, so degrade returns null and the error is rethrown.
        var attempt = 0
        while (true) {
            try {
                val response = client.async().responses()
                    .create(buildParams(call, shape), extractionOptions).await()
                return read(response, requestedModel = call.model)
            } catch (e: BadRequestException) {
                // When the cap is hit or degrade gives null, the original BadRequestException is
                // rethrown unchanged so mapError can classify it. Other exceptions are not caught
                // here at all.
                shape = (if (attempt < MAX_DEGRADE_STEPS) degrade(shape, normalized, e) else null)
                    ?: throw e
            }
            attempt++
        }
    }

    /**
     * The next-simpler request shape for a rejected field, or null (give up and surface the
     * error). Keyed off the failing `param` when OpenAI reports one and the message text
     * otherwise; an image-specific rejection is never "degraded" away.
     */
    private fun degrade(shape: RequestShape, normalized: JsonObject, e: BadRequestException): RequestShape? {
        // message may be null. param is lowercased and empty when OpenAI reports none, so the
        // startsWith checks below then fail and only the message text decides.
        val message = e.apiMessage()
        val param = e.param().orElse(null).orEmpty().lowercase()
        // An image-related message with no schema or reasoning mention ends the chain, so a
        // rejected picture is not retried under other settings.
        if (ErrorClassifier.mentionsAny(message, "image") &&
            !ErrorClassifier.mentionsAny(message, "schema", "reasoning")
        ) return null
        // Reasoning is dropped before the schema. Each branch needs its field still set and then
        // clears it, so each can fire at most once per call.
        return when {
            shape.effort != null &&
                (param.startsWith("reasoning") || ErrorClassifier.mentionsAny(message, "reasoning")) ->
                shape.copy(effort = null)
            // For example, a param of "text.format.schema" starts with "text" and so moves the
            // schema into the prompt. The model still receives the schema through the
            // instructions.
            shape.structured != null &&
                (param.startsWith("text") ||
                    ErrorClassifier.mentionsAny(message, "json_schema", "response_format", "text.format", "schema")) ->
                shape.copy(structured = null, promptSchema = normalized)
            else -> null
        }
    }

    /** One settings combination. The image is always attached; degradation never touches it. */
    private data class RequestShape(
        val effort: ReasoningEffort?,
        val structured: JsonObject?,
        val promptSchema: JsonObject?,
    )

    private fun buildParams(call: VisionCall, shape: RequestShape): ResponseCreateParams {
        /**
         * A single user message holds the image first and the text second, at HIGH detail, with
         * the image passed as a data URL.
         */
        val inputItem = ResponseInputItem.ofEasyInputMessage(
            EasyInputMessage.builder()
                .role(EasyInputMessage.Role.USER)
                .contentOfResponseInputMessageContentList(
                    listOf(
                        ResponseInputContent.ofInputImage(
                            ResponseInputImage.builder()
                                .detail(ResponseInputImage.Detail.HIGH)
                                .imageUrl(call.image.dataUrl).build(),
                        ),
                        ResponseInputContent.ofInputText(
                            ResponseInputText.builder().text(call.userText).build(),
                        ),
                    ),
                )
                .build(),
        )
        /**
         * maxOutputTokens is clamped: 500 becomes 1024, 50000 becomes 32000 and 4000 stays.
         * promptSchema is null whenever strict output carries the schema.
         */
        val builder = ResponseCreateParams.builder()
            .model(call.model)
            .instructions(PromptBuilder.system(call.instructions, shape.promptSchema))
            .inputOfResponse(listOf(inputItem))
            .maxOutputTokens(call.maxOutputTokens.coerceIn(MIN_OUTPUT_TOKENS, MAX_OUTPUT_TOKENS).toLong())
            .store(false)
        /**
         * After a reasoning degrade, effort is null and the reasoning field is left out entirely.
         */
        shape.effort?.let { builder.reasoning(Reasoning.builder().effort(it).build()) }
        /**
         * Strict JSON Schema output under call.schemaName, with the schema converted to SDK
         * JsonValue properties.
         */
        shape.structured?.let { schemaNode ->
            builder.text(
                ResponseTextConfig.builder()
                    .format(
                        ResponseFormatTextJsonSchemaConfig.builder()
                            .name(call.schemaName)
                            .schema(
                                ResponseFormatTextJsonSchemaConfig.Schema.builder()
                                    .putAllAdditionalProperties(schemaNode.toOpenAiValues())
                                    .build(),
                            )
                            .strict(true)
                            .build(),
                    )
                    .build(),
            )
        }
        return builder.build()
    }

    private fun read(response: Response, requestedModel: String): Completion {
        // A missing status reads as null and is not treated as FAILED.
        val status = response.status().orElse(null)
        if (status == ResponseStatus.FAILED) {
            // The Response itself carries the failure; surface whatever OpenAI said.
            val message = runCatching { response.error().orElse(null)?.message() }.getOrNull()
            throw AiFailure(AiError.Unknown(AiProvider.OPENAI, message))
        }
        // Concatenates output_text from every message item in output order; other item kinds are
        // skipped. When several refusals appear, the last one seen is kept.
        val text = StringBuilder()
        var refusal: String? = null
        for (item in response.output()) {
            val message = item.message().orElse(null) ?: continue
            for (content in message.content()) {
                content.outputText().orElse(null)?.let { text.append(it.text()) }
                content.refusal().orElse(null)?.let { refusal = it.refusal() }
            }
        }
        // Any failure while reading the incomplete reason yields null instead of an exception.
        val incomplete = runCatching {
            response.incompleteDetails().orElse(null)?.reason()?.orElse(null)
        }.getOrNull()
        // Errors are raised only when no text came back, and a refusal wins over a content-filter
        // stop. If some text exists, a refusal is ignored and the text is returned.
        if (text.isBlank()) {
            refusal?.let { throw AiFailure(AiError.Refused(AiProvider.OPENAI, it)) }
            if (incomplete == Response.IncompleteDetails.Reason.CONTENT_FILTER) {
                throw AiFailure(AiError.Refused(AiProvider.OPENAI, "content_filter"))
            }
        }
        // truncated is set only for a MAX_OUTPUT_TOKENS stop. model echoes the requested id, not
        // the one the response reports.
        return Completion(
            text = text.toString(),
            truncated = incomplete == Response.IncompleteDetails.Reason.MAX_OUTPUT_TOKENS,
            model = requestedModel,
        )
    }

    /** Classify a failure thrown out of any OpenAiApi call. */
    override fun mapError(throwable: Throwable, model: String?): AiError {
        val p = AiProvider.OPENAI
        // The cause is unwrapped first so that wrapped SDK exceptions reach their own branch. The
        // specific SDK exception types are listed before the general OpenAIServiceException
        // branch, so they match first.
        val cause = unwrapThrowable(throwable)
        return when (cause) {
            is AiFailure -> cause.error
            is ImageEncodeException -> AiError.ImageProblem(p, cause.message)
            is UnauthorizedException -> AiError.InvalidKey(p)
            is RateLimitException -> {
                val message = cause.apiMessage()
                val type = cause.type().orElse(null).orEmpty().lowercase()
                val code = cause.code().orElse(null).orEmpty().lowercase()
                // The fixed status 429 and lowercased type, code and message let ErrorClassifier
                // tell exhausted credit apart from an ordinary rate limit. The rate-limit case
                // carries the parsed retry-after value.
                if (ErrorClassifier.isCreditExhausted(429, type, code, message.orEmpty().lowercase())) {
                    AiError.InsufficientCredit(p, message)
                } else {
                    AiError.RateLimited(p, cause.retryAfterSeconds())
                }
            }
            is PermissionDeniedException -> {
                val message = cause.apiMessage()
                // Model-level denial is considered only when a model name was given; otherwise the
                // error is a plain PermissionDenied.
                if (model != null &&
                    ErrorClassifier.isModelAccessDenied(cause.code().orElse(null), message)
                ) {
                    AiError.ModelUnavailable(p, model)
                } else {
                    AiError.PermissionDenied(p, message)
                }
            }
            is NotFoundException -> AiError.ModelUnavailable(p, model.orEmpty())
            is OpenAIServiceException -> ErrorClassifier.classify(
                provider = p,
                status = cause.statusCode(),
                type = cause.type().orElse(null),
                code = cause.code().orElse(null),
                message = cause.apiMessage(),
                retryAfterSeconds = cause.retryAfterSeconds(),
                model = model,
            )
            is OpenAIIoException, is OpenAIRetryableException ->
                AiError.Network(p, (cause.cause ?: cause).javaClass.simpleName)
            is OpenAIInvalidDataException ->
                AiError.BadResponse(p, "응답 형식이 올바르지 않아요.")
            // Raw transport exceptions.
            is IOException -> AiError.Network(p, cause.javaClass.simpleName)
            else -> AiError.Unknown(p, cause.javaClass.simpleName)
        }
    }

    /**
     * Uses the tools client, which allows one SDK retry. No request is sent until the first send.
     */
    override suspend fun openToolSession(apiKey: String, config: ToolSessionConfig): ToolSession =
        OpenAiToolSession(clients(apiKey).tools, config)

    /**
     * Tool chat over the Responses API: the encrypted reasoning items are `include`d and fed
     * back, together with the raw output items, each turn so the chain carries the model's
     * working-out from call to result to call.
     *
     * `store(false)` is used, so the replayed input carries the whole chain.
     */
    private inner class OpenAiToolSession(
        private val client: OpenAIClient,
        private val config: ToolSessionConfig,
    ) : ToolSession {
        // The full conversation replayed on every request. It only grows, except that reasoning
        // items are removed when the include is dropped.
        private val input = mutableListOf<ResponseInputItem>()
        private val tools = config.tools.map { it.toFunctionTool() }
        // Held in a var so a rejected reasoning setting can be cleared for the rest of the
        // session.
        private var effort: ReasoningEffort? = when (config.effort) {
            ToolChatEffort.LOW -> ReasoningEffort.LOW
            ToolChatEffort.MEDIUM -> ReasoningEffort.MEDIUM
            ToolChatEffort.HIGH -> ReasoningEffort.HIGH
        }
        // Once cleared, it stays off for every later turn of this session.
        private var includeReasoning = true

        init {
            // Any history role other than USER is sent as ASSISTANT. The current user text is
            // appended last, after the history.
            ChatHistory.normalized(config.history).forEach { message ->
                input += textItem(
                    role = if (message.role == ChatRole.USER) EasyInputMessage.Role.USER
                    else EasyInputMessage.Role.ASSISTANT,
                    text = message.text,
                )
            }
            input += textItem(EasyInputMessage.Role.USER, config.userText)
        }

        // Each result becomes a function_call_output keyed by call id. That id must match a
        // function_call item that readTurn already appended to input. The first send passes no
        // results.
        override suspend fun send(results: List<ToolResultItem>): ToolTurn {
            results.forEach { item ->
                input += ResponseInputItem.ofFunctionCallOutput(
                    ResponseInputItem.FunctionCallOutput.builder()
                        .callId(item.call.id)
                        .output(item.output.content)
                        .build(),
                )
            }
            // Trace: a BadRequest naming include drops reasoning items (attempt 1), one naming
            // reasoning clears effort (attempt 2), and any further BadRequest hits
            // MAX_TOOL_DEGRADE_STEPS and is rethrown.
            var attempt = 0
            while (true) {
                try {
                    val response = client.async().responses()
                        .create(buildParams(), toolOptions).await()
                    return readTurn(response)
                } catch (e: Throwable) {
                    // Cancellation is rethrown at once so that stopping the coroutine is never
                    // handled as an API failure.
                    if (e is CancellationException) throw e
                    val cause = unwrapThrowable(e)
                    if (cause is BadRequestException && attempt < MAX_TOOL_DEGRADE_STEPS) {
                        // Degrade one step at a time, only on a provably-unsupported knob:
                        // the reasoning `include` first, then the effort itself.
                        val msg = cause.apiMessage()
                        val param = cause.param().orElse(null).orEmpty().lowercase()
                        when {
                            includeReasoning &&
                                (param.startsWith("include") ||
                                    ErrorClassifier.mentionsAny(msg, "encrypted_content", "include")) -> {
                                includeReasoning = false
                                // Reasoning items captured while the include was on are removed,
                                // so the next request replays none of them.
                                input.removeAll { it.isReasoning() }
                            }
                            effort != null &&
                                (param.startsWith("reasoning") ||
                                    ErrorClassifier.mentionsAny(msg, "reasoning")) ->
                                effort = null
                            else -> throw e
                        }
                    } else {
                        throw e
                    }
                }
                // The counter only advances after a successful degrade, because every other path
                // has returned or thrown.
                attempt++
            }
        }

        private fun buildParams(): ResponseCreateParams {
            // input.toList() passes a copy, so items appended later in this turn do not change
            // params that were already built.
            val builder = ResponseCreateParams.builder()
                .model(config.model)
                .instructions(config.instructions)
                .inputOfResponse(input.toList())
                .maxOutputTokens(config.maxOutputTokens.coerceIn(MIN_OUTPUT_TOKENS, MAX_OUTPUT_TOKENS).toLong())
                .store(false)
                .toolChoice(ToolChoiceOptions.AUTO)
            // Every tool is offered on each turn. AUTO lets the model answer with text, with calls
            // or with both.
            tools.forEach { builder.addTool(it) }
            if (includeReasoning) builder.addInclude(ResponseIncludable.REASONING_ENCRYPTED_CONTENT)
            effort?.let { builder.reasoning(Reasoning.builder().effort(it).build()) }
            return builder.build()
        }

        private fun readTurn(response: Response): ToolTurn {
            val status = response.status().orElse(null)
            if (status == ResponseStatus.FAILED) {
                val message = runCatching { response.error().orElse(null)?.message() }.getOrNull()
                throw AiFailure(AiError.Unknown(AiProvider.OPENAI, message))
            }
            // Any INCOMPLETE status counts as truncated. A content-filter stop is reported as a
            // refusal instead of as a partial turn.
            val truncated = status == ResponseStatus.INCOMPLETE
            if (truncated) {
                val incomplete = runCatching {
                    response.incompleteDetails().orElse(null)?.reason()?.orElse(null)
                }.getOrNull()
                if (incomplete == Response.IncompleteDetails.Reason.CONTENT_FILTER) {
                    throw AiFailure(AiError.Refused(AiProvider.OPENAI, "content_filter"))
                }
            }
            val output = response.output()

            // Refusal is an explicit content block, checked before the usable-item sweep so
            // it gets its Refused message.
            val refusal = output.firstNotNullOfOrNull { item ->
                item.message().orElse(null)
                    ?.content()
                    ?.firstNotNullOfOrNull { it.refusal().orElse(null)?.refusal() }
            }

            // ToolTurnRules decides from the item kinds and finished flags which items can be
            // used. A null result means none can: the error is Refused if a refusal was seen and
            // BadResponse otherwise.
            val usable = ToolTurnRules.openAiUsableItems(
                items = output,
                responseIncomplete = truncated,
                kind = ::itemKind,
                finished = ::itemFinished,
            ) ?: throw AiFailure(
                refusal?.let<String, AiError> { AiError.Refused(AiProvider.OPENAI, it) }
                    ?: AiError.BadResponse(AiProvider.OPENAI, "응답이 길어서 중간에 끊겼어요."),
            )

            // Usable items are appended to input in output order, so the next request replays the
            // model's own turn before the tool results.
            val text = StringBuilder()
            val calls = mutableListOf<AiToolCall>()
            usable.forEach { item ->
                item.reasoning().orElse(null)?.let { if (includeReasoning) input += ResponseInputItem.ofReasoning(it) }
                item.functionCall().orElse(null)?.let { call ->
                    input += ResponseInputItem.ofFunctionCall(call)
                    // The call id recorded here is the one send later uses to attach that call's
                    // output.
                    calls += AiToolCall(call.callId(), call.name(), JsonText.argumentsObject(call.arguments()))
                }
                item.message().orElse(null)?.let { output ->
                    input += ResponseInputItem.ofResponseOutputMessage(output)
                    output.content().forEach { content ->
                        content.outputText().orElse(null)?.let { text.append(it.text()) }
                    }
                }
            }
            // A refusal fails the turn only when the turn produced neither text nor calls.
            if (text.isBlank() && calls.isEmpty() && refusal != null) {
                throw AiFailure(AiError.Refused(AiProvider.OPENAI, refusal))
            }

            // The model is the configured id, and usage falls back to zeros when it cannot be
            // read.
            return ToolTurn(
                text = text.toString(),
                calls = calls,
                model = config.model,
                usage = usageOf(response),
            )
        }
    }

    /**
     * Cached tokens are split out of input: for example, 1200 input with 1000 cached gives
     * inputTokens 200 and cacheReadTokens 1000. coerceAtLeast keeps the result non-negative, and
     * any read failure yields an empty TokenUsage.
     */
    private fun usageOf(response: Response): TokenUsage = runCatching {
        val usage = response.usage().orElse(null) ?: return TokenUsage()
        val cached = runCatching { usage.inputTokensDetails().cachedTokens() }.getOrDefault(0L)
        TokenUsage(
            inputTokens = (usage.inputTokens() - cached).coerceAtLeast(0),
            outputTokens = usage.outputTokens(),
            cacheReadTokens = cached,
        )
    }.getOrDefault(TokenUsage())

    /**
     * The first matching kind wins, in the order reasoning, call, message.
     */
    private fun itemKind(item: ResponseOutputItem): ToolTurnRules.ItemKind = when {
        item.reasoning().isPresent -> ToolTurnRules.ItemKind.REASONING
        item.functionCall().isPresent -> ToolTurnRules.ItemKind.CALL
        item.message().isPresent -> ToolTurnRules.ItemKind.MESSAGE
        else -> ToolTurnRules.ItemKind.OTHER
    }

    /** Whether a function-call or message item has completed; null when unknown. */
    private fun itemFinished(item: ResponseOutputItem): Boolean? = runCatching {
        // A function call without a status gives null (unknown). A message is finished only when
        // its status is COMPLETED, and a read failure also gives null.
        val call = item.functionCall().orElse(null)
        val message = item.message().orElse(null)
        when {
            call != null -> call.status().orElse(null)?.let { it == ResponseFunctionToolCall.Status.COMPLETED }
            message != null -> message.status() == ResponseOutputMessage.Status.COMPLETED
            else -> null
        }
    }.getOrNull()

    /**
     * Plain-text message used for history entries and the opening user text.
     */
    private fun textItem(role: EasyInputMessage.Role, text: String): ResponseInputItem =
        ResponseInputItem.ofEasyInputMessage(
            EasyInputMessage.builder().role(role).content(text).build(),
        )

    /**
     * Strict mode is off, consistent with the schema not being normalized the way StrictSchema
     * does for extraction.
     */
    private fun AiTool.toFunctionTool(): FunctionTool = FunctionTool.builder()
        .name(name)
        .description(description)
        // The tool's input schema is passed through as-is, not strict-normalized.
        .parameters(
            FunctionTool.Parameters.builder()
                .putAllAdditionalProperties(inputSchema.toOpenAiValues()).build(),
        )
        .strict(false)
        .build()

    /**
     * Prefers the body's error.message, or a top-level message when there is no error object, and
     * falls back to the exception message. Either is cut to MAX_DETAIL characters.
     */
    private fun OpenAIServiceException.apiMessage(): String? =
        runCatching {
            body().asObject().orElse(null)
                ?.let { it["error"]?.asObject()?.orElse(null) ?: it }
                ?.get("message")?.asString()?.orElse(null)
        }.getOrNull()?.take(MAX_DETAIL) ?: message?.take(MAX_DETAIL)

    /**
     * Passes both retry-after headers to ErrorClassifier; any failure while reading them gives
     * null.
     */
    private fun OpenAIServiceException.retryAfterSeconds(): Long? =
        runCatching {
            ErrorClassifier.parseRetryAfter(
                headers().values("retry-after").firstOrNull(),
                headers().values("retry-after-ms").firstOrNull(),
            )
        }.getOrNull()

    /**
     * Any value other than "low" or "medium" maps to HIGH.
     */
    private fun effortFor(quality: AnalysisQuality): ReasoningEffort =
        when (ModelCatalog.openAiEffort(quality)) {
            "low" -> ReasoningEffort.LOW
            "medium" -> ReasoningEffort.MEDIUM
            else -> ReasoningEffort.HIGH
        }

    /**
     * Converts the JSON object to a plain map, then each value to an SDK JsonValue.
     */
    private fun JsonObject.toOpenAiValues(): Map<String, JsonValue> =
        JsonText.toPlainMap(this).mapValues { (_, v) -> JsonValue.from(v) }

    private companion object {
        private val QUICK_TIMEOUT = Duration.ofSeconds(30)
        private val EXTRACTION_TIMEOUT = Duration.ofMinutes(5)
        private val TOOL_TIMEOUT = Duration.ofSeconds(60)
        /** System property naming another OpenAI API base URL (a local stand-in); blank = SDK default. */
        const val BASE_URL_PROPERTY = "velnerio.openai.base.url"

        /** Smallest/cheapest valid generation (probe). */
        private const val PROBE_MAX_TOKENS = 16L

        /** Lowest max_output_tokens ever sent. */
        private const val MIN_OUTPUT_TOKENS = 1_024

        /** Max degrade retries for one extraction request. */
        private const val MAX_DEGRADE_STEPS = 3

        /** Max degrade retries for one tool-chat turn. */
        private const val MAX_TOOL_DEGRADE_STEPS = 2

        /** Upper clamp for max_output_tokens. */
        private const val MAX_OUTPUT_TOKENS = 32_000
        /**
         * Character cap on API error messages kept by apiMessage.
         */
        private const val MAX_DETAIL = 300

        private const val TOOL_MAX_RETRIES = MAX_TOOL_DEGRADE_STEPS - 1
    }
}
