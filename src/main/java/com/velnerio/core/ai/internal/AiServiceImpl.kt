package com.velnerio.core.ai.internal

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiError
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
import com.velnerio.core.ai.ToolChatRequest
import com.velnerio.core.ai.ToolChatResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * The provider-agnostic [AiService] implementation.
 *
 *  * **App-scoped.** [obtain] hands back ONE instance for the whole process, and
 *    [refreshCreditIfStale] de-duplicates in-flight refreshes so a burst of callers
 *    shares one round.
 *  * **Encrypted at rest.** API keys are sealed by [KeyCipher] before they enter the
 *    preference store ([AccountStore]); [keyCache]/[modelsCache] keep hot reads off
 *    disk and are cleared on logout.
 *  * **Off the main thread.** Every suspend entry point hops to the IO dispatcher.
 *
 * The per-provider wire logic lives behind the [ProviderApi] seam — this class only
 * dispatches to it.
 */
class AiServiceImpl private constructor(private val appContext: Context) : AiService {

    // Service-lifetime scope for the initial account load, shared with the provider
    // clients.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * AccountStore and the provider clients are created on first use. The init coroutine's
     * store.read() is usually that first use.
     */
    private val store by lazy { AccountStore(appContext) }
    private val cipher = KeyCipher()
    private val encoder by lazy { ApiImageEncoder() }
    private val claudeApi by lazy { ClaudeApi(scope) }
    private val openAiApi by lazy { OpenAiApi(scope) }

    private val _state = MutableStateFlow(AccountStore.initialState())
    override val state: StateFlow<AiAccountState> = _state.asStateFlow()

    // Completes once the first store read has been folded into [_state]. Public
    // methods gate on it so a caller's very first call cannot race the initial
    // load and observe the empty seed.
    private val loaded = CompletableDeferred<Unit>()

    // Serialises the preference edits so concurrent logout/login cannot interleave.
    private val writeMutex = Mutex()
    // Single-flights the credit refresh so concurrent refreshCreditIfStale() callers
    // do not each launch a parallel probe of every provider. tryLock => a second
    // caller returns immediately rather than queuing.
    private val refreshMutex = Mutex()
    private val keyCache = ConcurrentHashMap<AiProvider, String>()
    private val modelsCache = ConcurrentHashMap<AiProvider, CachedModels>()

    init {
        scope.launch {
            // Always signal loaded — even when the first account-store read fails — so a
            // caller gated on awaitLoaded() can never hang forever. On failure the state
            // stays at the empty seed.
            try {
                _state.value = AccountStore.toState(store.read())
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                Log.w(TAG, "Initial AI account load failed (${e.javaClass.simpleName})")
            } finally {
                loaded.complete(Unit)
            }
        }
    }

    // --- Account -------------------------------------------------------------------

    override suspend fun login(provider: AiProvider, apiKey: String): AiResult<CreditStatus> =
        withContext(Dispatchers.IO) {
            awaitLoaded()
            val key = KeyText.sanitize(apiKey)

            // Cheap local sanity gates first — no point spending a network round-trip
            // for an obviously-malformed or mis-pasted key. A prefixed key from the
            // OTHER provider is a copy-paste mistake, not this provider's key.
            if (key.length < MIN_KEY_LENGTH) {
                return@withContext AiResult.Err(AiError.InvalidKey(provider))
            }
            if (KeyText.belongsToOtherProvider(provider, key)) {
                return@withContext AiResult.Err(AiError.InvalidKey(provider))
            }

            val api = api(provider)

            // 1) Key validity via the model catalog. Fail closed on any error except a
            //    permission denial, so a valid key with a restricted models scope can
            //    still log in.
            var deferred403: AiError? = null
            // An empty catalog from the permission-denied branch below still reaches probeCredit,
            // which then relies on the probe model and the saved model alone.
            val models = try {
                api.listModels(key)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                val error = api.mapError(t, model = null)
                if (error is AiError.PermissionDenied) {
                    deferred403 = error
                    emptyList() // fall through to the generative probe
                } else {
                    return@withContext AiResult.Err(error)
                }
            }

            // 2) Credit probe against models that actually generate, so the catalog
            //    gate alone cannot green-light a key that answers nothing.
            val saved = _state.value.of(provider).model
            // The probe is sent with the candidate key before anything is stored, so a rejected
            // key leaves the existing credentials untouched.
            val probe = probeCredit(provider, key, models.map { it.id }, saved)
            val credit: CreditStatus = when (probe) {
                is ProbeOutcome.Status -> probe.status
                is ProbeOutcome.Failed -> {
                    val error = probe.error
                    if (error is AiError.InvalidKey) {
                        // Definitive key rejection: fail closed, store nothing.
                        return@withContext AiResult.Err(error)
                    }
                    if (deferred403 != null &&
                        (error is AiError.PermissionDenied || error is AiError.ModelUnavailable)
                    ) {
                        // The catalog already refused access and the probe could not
                        // verify the key either, so surface the catalog's error.
                        return@withContext AiResult.Err(deferred403)
                    }
                    // Unverified but not rejected: log in with credit UNKNOWN.
                    CreditStatus.UNKNOWN
                }
            }

            // 3) Seal the key. If the keystore will not produce a usable key, surface a
            //    clean Unknown error — never write a plaintext key.
            val encrypted = try {
                // The seal happens before update(), so if it fails no preference is edited at all.
                cipher.encrypt(key, AccountStore.aad(provider))
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                // Only the exception class is logged, never its message or the key.
                Log.w(TAG, "API key encryption failed (${t.javaClass.simpleName})")
                return@withContext AiResult.Err(
                    AiError.Unknown(provider, "API 키를 안전하게 저장하지 못했어요."),
                )
            }
            // A successful (re)login clears the sticky key-invalid flag. A saved model
            // the catalog no longer offers is swapped for a replacement.
            val replacement = ModelCatalog.replacementFor(provider, saved, models.map { it.id })
            val now = System.currentTimeMillis()
            val written = update { p ->
                val keys = AccountStore.keys(provider)
                p[keys.encryptedKey] = encrypted
                p[keys.keyHint] = KeyText.hint(key)
                p[keys.credit] = credit.name
                // An UNKNOWN verdict gets a check time of 0 rather than now, so an unverified
                // result is never stamped as freshly checked.
                p[keys.creditCheckedAt] = if (credit == CreditStatus.UNKNOWN) 0L else now
                p.remove(keys.keyInvalid)
                if (replacement != null) p[keys.model] = replacement
                // Activate only when no logged-in provider is active. Re-login keeps the
                // user's current active provider; a missing stored name counts as none.
                val active = p[AccountStore.ACTIVE_PROVIDER]
                    ?.let { name -> AiProvider.entries.firstOrNull { it.name == name } }
                if (active == null || !AccountStore.isLoggedIn(p, active)) {
                    p[AccountStore.ACTIVE_PROVIDER] = provider.name
                }
            }
            // Never report a login that did not persist. update() swallows a storage
            // failure (returning false), so it surfaces here as an error.
            if (!written) {
                return@withContext AiResult.Err(
                    AiError.Unknown(
                        provider,
                        "API 키를 저장하지 못했어요. 저장 공간을 확인해 주세요.",
                    ),
                )
            }
            // The caches are filled only after the edit has committed, so a failed save never
            // leaves a usable in-memory key behind.
            keyCache[provider] = key
            // This may cache an empty list when the catalog returned permission denied.
            // availableModels refetches an empty entry instead of serving it.
            modelsCache[provider] = CachedModels(models, now)
            AiResult.Ok(credit)
        }

    override suspend fun logout(provider: AiProvider) {
        withContext(Dispatchers.IO) {
            awaitLoaded()
            // The in-memory copies go first, so no later call is served a cached key. If the store
            // edit below fails, the key is simply decrypted again on next use.
            keyCache.remove(provider)
            modelsCache.remove(provider)
            api(provider).release()
            // The boolean returned by update() is ignored here, so a failed write leaves the
            // credentials stored.
            update { p -> AccountStore.clearCredentials(p, provider) }
            // A lookup that read the blob before the edit may have cached it meanwhile.
            keyCache.remove(provider)
        }
    }

    /**
     * There is no awaitLoaded() here. update() waits for the load itself, and the logged-in check
     * reads the committed preferences, not _state.
     */
    override suspend fun setActiveProvider(provider: AiProvider) {
        withContext(Dispatchers.IO) {
            // Activating a not-logged-in provider is a no-op.
            update { p ->
                if (AccountStore.isLoggedIn(p, provider)) {
                    p[AccountStore.ACTIVE_PROVIDER] = provider.name
                }
            }
        }
    }

    override suspend fun setModel(provider: AiProvider, modelId: String) {
        withContext(Dispatchers.IO) {
            // Only a logged-in provider keeps a model choice.
            update { p ->
                if (AccountStore.isLoggedIn(p, provider)) {
                    p[AccountStore.keys(provider).model] = modelId
                }
            }
        }
    }

    override suspend fun setQuality(quality: AnalysisQuality) {
        withContext(Dispatchers.IO) {
            // Quality is global, not per provider, so it is written with no logged-in check.
            update { p -> p[AccountStore.QUALITY] = quality.name }
        }
    }

    // --- Catalog -------------------------------------------------------------------

    override suspend fun availableModels(provider: AiProvider): AiResult<List<AiModelOption>> =
        withContext(Dispatchers.IO) {
            awaitLoaded()
            val key =
                when (val lookup = keyFor(provider)) {
                    is KeyLookup.Found -> lookup.key
                    else -> return@withContext AiResult.Err(keyError(provider, lookup))
                }
            val now = System.currentTimeMillis()
            modelsCache[provider]?.let { cached ->
                val age = now - cached.fetchedAt
                // The window is 10 * 60 * 1000 = 600,000 ms. A negative age, such as after the
                // wall clock moves back, falls outside 0..600000 and forces a refetch. So does an
                // age of 600,001 ms.
                if (age in 0..MODELS_CACHE_MILLIS && cached.models.isNotEmpty()) {
                    // Only a fresh, non-empty catalog is served from the cache; an empty
                    // one is fetched again.
                    return@withContext AiResult.Ok(cached.models)
                }
            }
            val api = api(provider)
            try {
                val models = api.listModels(key)
                // Only a successful fetch replaces the entry. On failure the previous cached
                // catalog is left as it was.
                modelsCache[provider] = CachedModels(models, now)
                AiResult.Ok(models)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                val error = api.mapError(t, model = null)
                recordFailure(provider, error)
                AiResult.Err(error)
            }
        }

    // --- Credit --------------------------------------------------------------------

    override suspend fun checkCredit(provider: AiProvider): AiResult<CreditStatus> =
        withContext(Dispatchers.IO) {
            awaitLoaded()
            val key =
                when (val lookup = keyFor(provider)) {
                    is KeyLookup.Found -> lookup.key
                    else -> return@withContext AiResult.Err(keyError(provider, lookup))
                }
            // Probe with the cached catalog (if any) and the saved model, the same way
            // login does.
            val knownIds = modelsCache[provider]?.models?.map { it.id } ?: emptyList()
            val saved = _state.value.of(provider).model
            // Unlike login, the result is persisted either way: a verdict through recordCredit, a
            // failure through recordFailure.
            when (val outcome = probeCredit(provider, key, knownIds, saved)) {
                is ProbeOutcome.Status -> {
                    recordCredit(provider, outcome.status)
                    AiResult.Ok(outcome.status)
                }
                is ProbeOutcome.Failed -> {
                    recordFailure(provider, outcome.error)
                    AiResult.Err(outcome.error)
                }
            }
        }

    override suspend fun refreshCreditIfStale() {
        // Single-flight guard: if a refresh is already probing, skip — its result is
        // the fresh state the caller wants to read anyway.
        if (!refreshMutex.tryLock()) return
        // tryLock sits outside this try, so unlock runs only when the lock was actually taken. A
        // skipped caller never unlocks someone else's mutex.
        try {
            withContext(Dispatchers.IO) {
                awaitLoaded()
                val now = System.currentTimeMillis()
                val snapshot = _state.value
                // Providers marked key-invalid are left out, since probing them cannot succeed
                // until the user logs in again.
                val stale =
                    AiProvider.entries.filter { provider ->
                        val state = snapshot.of(provider)
                        state.loggedIn &&
                            !state.keyInvalid &&
                            CreditPolicy.isStale(
                                state.credit,
                                state.creditCheckedAt,
                                now,
                                CREDIT_STALE_MILLIS,
                            )
                    }
                if (stale.isNotEmpty()) {
                    // coroutineScope returns only after every launched check finishes, so
                    // refreshMutex stays held for the whole round. The providers are probed in
                    // parallel.
                    coroutineScope {
                        stale.forEach { provider -> launch { checkCredit(provider) } }
                    }
                }
            }
        } finally {
            refreshMutex.unlock()
        }
    }

    // --- Credit probe --------------------------------------------------------------

    /** Outcome of a probe round: a verdict on the account, or a probe failure. */
    private sealed interface ProbeOutcome {
        data class Status(val status: CreditStatus) : ProbeOutcome

        data class Failed(val error: AiError) : ProbeOutcome
    }

    /**
     * Credit verdict from generating against real candidates: the catalog's probe model
     * ([ModelCatalog.probeModel]), then the saved model. Shared by [login] and
     * [checkCredit], so the two can never disagree.
     *
     *  * a successful probe → OK;
     *  * [AiError.InsufficientCredit] → EXHAUSTED;
     *  * [AiError.ModelUnavailable] → try the next candidate;
     *  * any other failure → Failed; the caller decides what it means.
     *
     * When every candidate is unavailable, the last error is returned.
     */
    private suspend fun probeCredit(
        provider: AiProvider,
        key: String,
        knownModels: List<String>,
        saved: String,
    ): ProbeOutcome {
        val api = api(provider)
        // Probe model first, then the saved model; blanks and duplicates dropped.
        val primary = ModelCatalog.probeModel(provider, knownModels, saved)
        // For example, a probe model "m1" and a saved "m1" give one candidate. A blank saved model
        // gives just the probe model. If both are blank, the list is empty.
        val candidates = listOf(primary, saved).filter { it.isNotBlank() }.distinct()
        // This placeholder is returned only when candidates is empty, because any attempt
        // overwrites it.
        var lastError: AiError = AiError.Unknown(provider, null)
        for (candidate in candidates) {
            try {
                api.probe(key, candidate)
                return ProbeOutcome.Status(CreditStatus.OK)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                val error = api.mapError(t, candidate)
                lastError = error
                when (error) {
                    is AiError.InsufficientCredit -> return ProbeOutcome.Status(CreditStatus.EXHAUSTED)
                    is AiError.ModelUnavailable -> continue // this model's condition
                    else -> return ProbeOutcome.Failed(error)
                }
            }
        }
        // Every candidate answered with a model-specific condition: the account itself
        // is unverified, so surface the last attempt's error.
        return ProbeOutcome.Failed(lastError)
    }

    // --- Extraction ----------------------------------------------------------------

    override suspend fun extract(request: ExtractionRequest): AiResult<ExtractionResult> =
        withContext(Dispatchers.IO) {
            awaitLoaded()
            val current = _state.value
            // The provider is chosen in this order: the request's own provider, then the active
            // one, then the first logged-in provider in enum order. If none applies, the result is
            // NotLoggedIn with no provider.
            val provider =
                request.provider
                    ?: current.activeProvider
                    ?: AiProvider.entries.firstOrNull { current.of(it).loggedIn }
                    ?: return@withContext AiResult.Err(AiError.NotLoggedIn(null))

            val key =
                when (val lookup = keyFor(provider)) {
                    is KeyLookup.Found -> lookup.key
                    else -> return@withContext AiResult.Err(keyError(provider, lookup))
                }

            // The model comes from the stored quality alone. The image limits and the VisionCall
            // below must use this same model.
            val model = ModelCatalog.analysisModel(provider, current.quality)
            val api = api(provider)
            // The start time is taken before encoding, so latencyMillis includes image encoding as
            // well as the network call.
            val started = SystemClock.elapsedRealtime()

            val image =
                try {
                    encoder.encode(request.imageFile, ImageScaleMath.limits(provider, model))
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: ImageEncodeException) {
                    return@withContext AiResult.Err(AiError.ImageProblem(provider, e.message))
                } catch (t: Throwable) {
                    // Any other encode failure (corrupt bytes, unsupported codec) still
                    // surfaces as an image problem, never a raw trace.
                    return@withContext AiResult.Err(
                        AiError.ImageProblem(provider, t.javaClass.simpleName),
                    )
                }

            val call =
                VisionCall(
                    model = model,
                    instructions = request.instructions,
                    userText = PromptBuilder.userText(request.task, request.ocrLines),
                    image = image,
                    schemaName = PromptBuilder.schemaName(request.schemaName),
                    schema = request.jsonSchema,
                    quality = current.quality,
                    maxOutputTokens = request.maxOutputTokens,
                )

            val completion =
                try {
                    api.complete(key, call)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    val error = api.mapError(t, model)
                    Log.w(TAG, "AI extraction failed: ${provider.name} ${error.javaClass.simpleName}")
                    recordFailure(provider, error)
                    return@withContext AiResult.Err(error)
                }

            val parsed =
                runCatching {
                    JsonText.extractObject(completion.text)
                        ?.let { StrictSchema.fillMissing(it, request.jsonSchema) as? JsonObject }
                }.getOrNull()
            if (parsed == null) {
                val detail =
                    if (completion.truncated) {
                        "응답이 길어서 중간에 끊겼어요."
                    } else {
                        "AI 응답이 JSON 형식이 아니에요."
                    }
                // A completed-but-malformed generation still proves the account works.
                recordSuccess(provider)
                return@withContext AiResult.Err(AiError.BadResponse(provider, detail))
            }
            // A completed structured generation is first-hand proof the account
            // generates.
            recordSuccess(provider)
            AiResult.Ok(
                ExtractionResult(
                    json = parsed,
                    provider = provider,
                    model = completion.model ?: model,
                    elapsedMillis = SystemClock.elapsedRealtime() - started,
                ),
            )
        }

    // --- Tool chat -----------------------------------------------------------------

    override suspend fun chatWithTools(
        request: ToolChatRequest,
        execute: suspend (AiToolCall) -> AiToolOutput,
    ): AiResult<ToolChatResult> =
        withContext(Dispatchers.IO) {
            awaitLoaded()
            val current = _state.value
            val provider =
                request.provider
                    ?: current.activeProvider
                    ?: AiProvider.entries.firstOrNull { current.of(it).loggedIn }
                    ?: return@withContext AiResult.Err(AiError.NotLoggedIn(null))

            val key =
                when (val lookup = keyFor(provider)) {
                    is KeyLookup.Found -> lookup.key
                    else -> return@withContext AiResult.Err(keyError(provider, lookup))
                }

            // Model is the caller's decision: an explicit override for this provider, else
            // the default-quality analysis model.
            val model =
                request.models[provider]?.takeIf { it.isNotBlank() }
                    ?: ModelCatalog.analysisModel(provider, AnalysisQuality.DEFAULT)

            // Fail fast on a malformed tools declaration: the final tool must be among
            // the declared tools, or no turn could ever finish.
            val declared = request.tools.map { it.name }.toSet()
            // The check comes before the session is opened, so a malformed declaration costs no
            // network round-trip.
            if (request.finalToolName !in declared) {
                return@withContext AiResult.Err(
                    AiError.Unknown(provider, "final tool missing: ${request.finalToolName}"),
                )
            }

            val api = api(provider)
            val started = SystemClock.elapsedRealtime()
            val session =
                try {
                    api.openToolSession(
                        key,
                        ToolSessionConfig(
                            model = model,
                            instructions = request.instructions,
                            tools = request.tools,
                            maxOutputTokens = request.maxOutputTokens,
                            history = request.history,
                            userText = request.userText,
                            effort = request.effort,
                        ),
                    )
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    // A failed session open is reported without touching credit state.
                    return@withContext toolChatFailure(api, model, provider, t)
                }

            // The loop owns the rounds; credit writes stay here with the caller.
            when (
                val outcome =
                    ToolChatLoop.run(session, request, execute, onToolFailed = { call, t ->
                        Log.w(TAG, "Tool ${call.name} failed (${t.javaClass.simpleName})")
                    })
            ) {
                is ToolChatLoop.Outcome.Answered -> {
                    recordSuccess(provider)
                    AiResult.Ok(
                        ToolChatResult(
                            finalInput = outcome.finalInput,
                            text = outcome.text,
                            toolCalls = outcome.toolCalls,
                            provider = provider,
                            model = outcome.model ?: model,
                            elapsedMillis = SystemClock.elapsedRealtime() - started,
                            usage = outcome.usage,
                            rounds = outcome.rounds,
                        ),
                    )
                }
                is ToolChatLoop.Outcome.TurnFailed -> {
                    // Only failures inside the loop update credit state. A session that failed to
                    // open returned earlier without recording anything.
                    val failure = toolChatFailure(api, model, provider, outcome.error)
                    recordFailure(provider, failure.error)
                    failure
                }
                ToolChatLoop.Outcome.NoAnswer -> {
                    recordSuccess(provider)
                    AiResult.Err(AiError.BadResponse(provider, NO_ANSWER_DETAIL))
                }
                // A timeout records neither success nor failure, so the stored credit verdict is
                // left as it was.
                ToolChatLoop.Outcome.TimedOut -> {
                    Log.w(TAG, "AI tool chat timed out: ${provider.name}")
                    AiResult.Err(
                        AiError.Network(provider, TOOL_CHAT_TIMEOUT_DETAIL),
                    )
                }
            }
        }

    /**
     * Failure envelope for a tool-chat round/session error: maps and logs the error.
     * Does not write credit state; that is left to the caller.
     */
    private fun toolChatFailure(
        api: ProviderApi,
        model: String?,
        provider: AiProvider,
        t: Throwable,
    ): AiResult.Err {
        val error = api.mapError(t, model)
        Log.w(TAG, "AI tool chat failed: ${provider.name} ${error.javaClass.simpleName}")
        return AiResult.Err(error)
    }

    // --- Internals -----------------------------------------------------------------

    private suspend fun awaitLoaded() = loaded.await()

    /**
     * The when is exhaustive over AiProvider, so adding a provider will not compile until it gets
     * a client here.
     */
    private fun api(provider: AiProvider): ProviderApi =
        when (provider) {
            AiProvider.CLAUDE -> claudeApi
            AiProvider.OPENAI -> openAiApi
        }

    /**
     * Resolve a provider's plaintext key, decrypting lazily and caching the result.
     *
     * Distinguishes why there is no key ([KeyLookup]) so callers can treat a transient
     * keystore failure (which must NOT write anything) differently from a genuine
     * logout. An irrecoverably unreadable blob is cleared only while it is still the
     * stored one.
     */
    private suspend fun keyFor(provider: AiProvider): KeyLookup {
        // A cache hit skips both the disk read and the decryption. logout and the WIPE path are
        // what keep this cache from outliving the stored key.
        keyCache[provider]?.let { return KeyLookup.Found(it) }
        val keys = AccountStore.keys(provider)
        val prefs = store.read()
        val encrypted = prefs[keys.encryptedKey]
        // A null or blank blob means Missing without touching the keystore, so a logged-out
        // provider can never produce the Transient error.
        if (encrypted.isNullOrBlank()) return KeyLookup.Missing
        // This must use the same AccountStore.aad(provider) value that login passes to encrypt, or
        // a stored blob will not open.
        val decrypted = cipher.decrypt(encrypted, AccountStore.aad(provider))
        return when (storedKeyAction(decrypted)) {
            StoredKeyAction.USE -> {
                // This cast requires that storedKeyAction returns USE only for a DecryptResult.Ok.
                // Any other result reaching this branch would throw ClassCastException.
                val plain = (decrypted as DecryptResult.Ok).plain
                keyCache[provider] = plain
                // If the stored blob changed while it was being opened, the cached copy is
                // dropped and the lookup starts over from the current store.
                if (store.read()[keys.encryptedKey] != encrypted) {
                    keyCache.remove(provider, plain)
                    return keyFor(provider)
                }
                KeyLookup.Found(plain)
            }
            StoredKeyAction.WIPE -> {
                // Irrecoverably unreadable — the only case a write is allowed. Guarded on
                // the blob identity, so a key saved between the read above and this edit
                // survives.
                Log.w(TAG, "Stored ${provider.name} key is unreadable; signing out that provider")
                update { p ->
                    if (p[keys.encryptedKey] == encrypted) {
                        AccountStore.clearCredentials(p, provider)
                    }
                }
                KeyLookup.Missing
            }
            // Transient keystore fault: nothing is written, the credential survives for
            // the next call.
            StoredKeyAction.KEEP -> KeyLookup.Transient
        }
    }

    /**
     * Maps a [KeyLookup] to the user-facing error — the transient case gets a retryable,
     * non-logout reason while a real miss keeps the standard not-logged-in error.
     */
    private fun keyError(
        provider: AiProvider,
        lookup: KeyLookup,
    ): AiError =
        if (lookup is KeyLookup.Transient) {
            AiError.Unknown(provider, KEYSTORE_BUSY_DETAIL)
        } else {
            AiError.NotLoggedIn(provider)
        }

    /**
     * Mark credit OK after a successful call and clear the key-invalid flag. When the
     * provider is already OK, valid and checked within [SUCCESS_WRITE_INTERVAL_MILLIS],
     * nothing is written, so routine calls don't rewrite the store every time.
     */
    private suspend fun recordSuccess(provider: AiProvider) {
        val current = _state.value.of(provider)
        val now = System.currentTimeMillis()
        // This fast path reads _state without the mutex. At worst a concurrent change causes one
        // extra write, and the write itself is still serialised in update().
        if (
            current.credit == CreditStatus.OK &&
            !current.keyInvalid &&
            (now - current.creditCheckedAt) in 0..SUCCESS_WRITE_INTERVAL_MILLIS
        ) {
            return
        }
        // The logged-in check is made inside the edit, so a success that finishes after a logout
        // does not bring back credit fields for a signed-out provider.
        update { p ->
            if (AccountStore.isLoggedIn(p, provider)) {
                val keys = AccountStore.keys(provider)
                p[keys.credit] = CreditStatus.OK.name
                p[keys.creditCheckedAt] = now
                p.remove(keys.keyInvalid)
            }
        }
    }

    /** Store a freshly-checked credit verdict with its check time. */
    private suspend fun recordCredit(
        provider: AiProvider,
        status: CreditStatus,
    ) {
        val now = System.currentTimeMillis()
        update { p ->
            if (AccountStore.isLoggedIn(p, provider)) {
                val keys = AccountStore.keys(provider)
                p[keys.credit] = status.name
                p[keys.creditCheckedAt] = now
                p.remove(keys.keyInvalid)
            }
        }
    }

    /**
     * Persist the state an error implies:
     *
     *  * [AiError.InsufficientCredit] → credit EXHAUSTED.
     *  * [AiError.InvalidKey] → mark the provider key-invalid until the user logs in
     *    again (re-login clears it in [login]).
     *
     * Any other failure writes nothing.
     */
    private suspend fun recordFailure(
        provider: AiProvider,
        error: AiError,
    ) {
        // Only these two errors change stored state. Network, permission and model errors leave
        // the account untouched, so a passing outage never marks a key bad.
        when (error) {
            is AiError.InsufficientCredit ->
                recordCredit(provider, CreditStatus.EXHAUSTED)
            is AiError.InvalidKey -> update { p ->
                if (AccountStore.isLoggedIn(p, provider)) {
                    p[AccountStore.keys(provider).keyInvalid] = true
                }
            }
            else -> Unit
        }
    }

    /**
     * Apply [transform] to the preferences under the write mutex, so concurrent edits
     * cannot interleave, then push the fresh state to the observable flow.
     *
     * Returns `true` when the edit committed. An `Exception` from the store is contained
     * and surfaces as `false` so callers can refuse to trust an edit that never landed.
     * A [CancellationException] is always re-thrown so structured cancellation still
     * propagates.
     */
    internal suspend fun update(transform: (MutablePreferences) -> Unit): Boolean {
        // Waiting for the initial load first means the init coroutine's state assignment can never
        // land after an edit and roll _state back to an older snapshot.
        awaitLoaded()
        return writeMutex.withLock {
            try {
                val prefs = store.edit(transform)
                // _state is rebuilt from the preferences the edit returned, inside the mutex, so
                // observers see edits in the same order they were committed.
                _state.value = AccountStore.toState(prefs)
                true
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                Log.w(TAG, "AI 계정 설정 저장 실패 (${e.javaClass.simpleName})")
                false
            }
        }
    }

    /**
     * fetchedAt is wall-clock milliseconds from System.currentTimeMillis(), which is why
     * availableModels rejects negative ages.
     */
    private class CachedModels(val models: List<AiModelOption>, val fetchedAt: Long)

    /**
     * Why [keyFor] could not produce a usable key. A [Missing] means there is no key to
     * use — the provider is logged out, or its stored blob was unreadable and has been
     * cleared, so the user must re-enter. A [Transient] means the keystore could not be
     * read this moment yet may hold a valid key — the reads degrade to a retryable
     * [AiError.Unknown] and never write anything (see [keyError]).
     */
    private sealed interface KeyLookup {
        class Found(val key: String) : KeyLookup

        object Missing : KeyLookup

        object Transient : KeyLookup
    }

    companion object {
        private const val TAG = "FlexAi"
        private const val KEYSTORE_BUSY_DETAIL =
            "보안 저장소에서 API 키를 잠시 읽지 못했어요. 잠시 후 다시 시도해 주세요. 계속되면 다시 로그인해 주세요."
        /**
         * Keys are checked against this length after KeyText.sanitize, so surrounding characters
         * removed by it do not count toward the 20.
         */
        private const val MIN_KEY_LENGTH = 20
        /**
         * 10 * 60 * 1000 = 600,000 ms, i.e. 10 minutes.
         */
        private const val MODELS_CACHE_MILLIS = 10 * 60 * 1000L
        // A confirmed OK is rewritten at most once per 10분 — see recordSuccess.
        private const val SUCCESS_WRITE_INTERVAL_MILLIS = 10 * 60 * 1000L
        // Age after which a stored credit verdict is refreshed.
        private const val CREDIT_STALE_MILLIS = 3 * 60 * 60 * 1000L
        // A tool chat that ends without an answer still counts as a working account.
        private const val NO_ANSWER_DETAIL =
            "답을 정리하지 못했어요. 질문을 조금 더 짧게 해 주세요."

        // Shown when a tool chat times out.
        private const val TOOL_CHAT_TIMEOUT_DETAIL =
            "응답이 너무 오래 걸려서 멈췄어요."

        @Volatile private var instance: AiServiceImpl? = null

        /** App-scoped singleton accessor — one instance for the whole process. */
        fun obtain(context: Context): AiServiceImpl =
            instance ?: synchronized(this) {
                // The applicationContext is kept rather than the caller's context, so the
                // process-wide instance never holds on to a short-lived one such as an Activity.
                instance ?: AiServiceImpl(context.applicationContext).also { instance = it }
            }
    }
}
