/*
 * Builds and holds the app-wide objects: the AI service, an optional server container, the feature
 * entries, the role features, settings and the assistant controllers. Most of them are created
 * lazily. Server mode is on when the build's API base URL is non-blank. In that mode the account
 * feature, role features and per-mode assistants exist; otherwise one direct assistant serves
 * every request. Creation failures are logged and caught, so a broken feature is hidden and a
 * broken AI service becomes UnavailableAiService. warmUp starts an auth-state watch whose states
 * reach AccountDataGuard, which calls back into forgetAccount or onAccountSignedIn.
 */
package com.velnerio.app

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.velnerio.app.ai.UnavailableAiService
import com.velnerio.app.data.AppPreferences
import com.velnerio.app.navigation.AllRoute
import com.velnerio.app.server.AccountDataGuard
import com.velnerio.app.server.ServerContainer
import com.velnerio.app.shell.PreferencesShellStore
import com.velnerio.app.shell.ShellStore
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.createAiService
import com.velnerio.core.ai.createServerAiService
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.media.AndroidMediaPreparer
import com.velnerio.core.ui.media.DecodedImages
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.RoleFeature
import com.velnerio.feature.account.AccountFeature
import com.velnerio.feature.account.LogoutHooks
import com.velnerio.feature.account.MyAccountRoute
import com.velnerio.feature.assistant.AssistantController
import com.velnerio.feature.assistant.ui.VoiceAskDefaults
import com.velnerio.feature.care.CareFeature
import com.velnerio.feature.chat.ChatFeature
import com.velnerio.feature.contract.ContractFeature
import com.velnerio.feature.contract.ContractScanRoute
import com.velnerio.feature.grip.GripFeature
import com.velnerio.feature.grip.domain.GripCatalogSource
import com.velnerio.feature.inventory.InventoryFeature
import com.velnerio.feature.lesson.LessonFeature
import com.velnerio.feature.me.MeFeature
import com.velnerio.feature.migration.MigrationFeature
import com.velnerio.feature.settings.ServerAiHooks
import com.velnerio.feature.settings.SettingsFeature

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class AppContainer(context: Context) {

    /**
     * The application context is kept instead of the caller's context, so this long-lived
     * container never holds on to an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * SupervisorJob keeps one failed child, such as the auth collector or a grip table load, from
     * cancelling the other coroutines in this scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val scanStorage: ScanStorage by lazy { ScanStorage(appContext) }
    val appPreferences: AppPreferences by lazy { AppPreferences(appContext) }

    /**
     * There are three outcomes: a local service outside server mode, UnavailableAiService when the
     * server container failed, or a service backed by the server's AI gateway. serverMode is
     * declared below but is already set when this lazy block first runs.
     */
    val aiService: AiService by lazy {
        if (!serverMode) return@lazy createAiServiceSafely()
        val server = server ?: return@lazy UnavailableAiService()
        createServerAiServiceSafely(server)
    }

    val serverMode: Boolean = SERVER_URL.isNotBlank()

    /**
     * The result is null outside server mode, and also when construction throws an Exception or
     * LinkageError. lazy caches that null, so the server is not retried while this container
     * lives.
     */
    internal val server: ServerContainer? by lazy {
        if (!serverMode) return@lazy null
        try {
            ServerContainer(appContext, SERVER_URL, appScope)
        } catch (e: Exception) {
            Log.e(TAG, "Server mode could not start", e)
            null
        } catch (e: LinkageError) {
            Log.e(TAG, "Server client classes could not be loaded", e)
            null
        }
    }

    /**
     * This is null without a server. The logout hook gets unsentRecordCount, so logout can learn
     * how many local records are still unsent.
     */
    val accountFeature: AccountFeature? by lazy {
        server?.let {
            AccountFeature(
                auth = it.auth,
                admin = it.admin,
                ai = aiService,
                logoutHooks = LogoutHooks({ unsentRecordCount() }),
                server = it.client,
            )
        }
    }

    /**
     * Each role is built through roleFeature, so a failing role is dropped and the others remain.
     * The care and me roles get their cross-feature routes assigned right after construction.
     */
    val roleFeatures: List<RoleFeature> by lazy {
        val s = server ?: return@lazy emptyList()
        listOfNotNull(
            roleFeature("lesson") { LessonFeature(s.client) },
            roleFeature("chat") { ChatFeature(appContext, s.client, s.media) },
            roleFeature("care") {
                CareFeature(appContext, s.client, s.media).also {
                    it.contractScanRoute = ContractScanRoute
                }
            },
            roleFeature("me") { MeFeature(s.client, s.media).also { it.accountRoute = MyAccountRoute } },
        )
    }

    /**
     * Both callbacks refer to members that are only used later, once auth states arrive through
     * watchSignOut.
     */
    private val accountGuard =
        AccountDataGuard(
            { userId, dropUnsent -> forgetAccount(userId, dropUnsent) },
            { userId -> onAccountSignedIn(userId) },
        )

    /**
     * Migration needs both the inventory and contract entries. If either was hidden by a creation
     * failure, or there is no server, this stays null.
     */
    val migrationFeature: MigrationFeature? by lazy {
        val s = server ?: return@lazy null
        val inv = features.filterIsInstance<InventoryFeature>().firstOrNull() ?: return@lazy null
        val con = features.filterIsInstance<ContractFeature>().firstOrNull() ?: return@lazy null
        try {
            MigrationFeature(
                appContext,
                s.client,
                s.media,
                listOf(inv.migrationSource, con.migrationSource),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Migration feature could not be created", e)
            null
        }
    }

    internal val shellStore: ShellStore by lazy {
        PreferencesShellStore(appPreferences)
    }

    /**
     * The contract entry is built first so that the member entry can reuse its memberFeature. If
     * contract creation failed, the member entry is left out too. listOfNotNull drops every entry
     * that failed.
     */
    val features: List<FeatureEntry> by lazy {
        val contract =
            feature("contract") {
                ContractFeature(
                    context = appContext,
                    ai = aiService,
                    storage = scanStorage,
                    server = server?.client,
                    media = server?.media,
                )
            }
        listOfNotNull(
            feature("inventory") {
                InventoryFeature(
                    context = appContext,
                    ai = aiService,
                    storage = scanStorage,
                    server = server?.client,
                    media = server?.media,
                )
            },
            contract,
            (contract as? ContractFeature)?.let { contractFeature ->
                feature("member") { contractFeature.memberFeature }
            },
            feature("grip") { GripFeature() },
        )
    }

    /**
     * Outside server mode accountFeature is null, so serverAi is null as well.
     */
    val settingsFeature: SettingsFeature by lazy {
        SettingsFeature(
            ai = aiService,
            versionName = "4.0.1",
            toggles = settingsToggles(),
            serverAi = serverAiHooks(),
        )
    }

    @Volatile
    var currentMode: String = "staff"
        private set
    /**
     * Every access to this map is guarded by synchronized on the map itself.
     */
    private val assistantsByMode = HashMap<String, AssistantController>()

    /**
     * Adds the server AI screen to the app screens. The people-and-permissions screen is added
     * only when mode is "admin".
     */
    private fun serverAssistantScreens(mode: String): List<AssistantScreen> =
        buildList {
            addAll(appAssistantScreens)
            add(AssistantScreen("screen-ai", "AI 설정", com.velnerio.feature.account.ServerAiRoute))
            if (mode == "admin") {
                add(AssistantScreen("screen-people", "사람·권한", com.velnerio.feature.account.PeopleRoute))
            }
        }

    /**
     * Used only outside server mode. It gets no server client and no mode supplier.
     */
    private val directAssistant: AssistantController by lazy {
        AssistantController.create(
            context = appContext,
            ai = aiService,
            assistants = features.mapNotNull { featureAssistant(it) },
            appScreens = appAssistantScreens,
        )
    }

    /**
     * This is a plain property, initialised in declaration order. The lazy blocks above read it
     * only after construction has finished. The AI screen label depends on whether a server URL is
     * set.
     */
    private val appAssistantScreens =
        listOf(
            AssistantScreen("screen-home", "홈", AppRoutes.Home),
            AssistantScreen(
                "screen-ai-account",
                if (SERVER_URL.isBlank()) "AI 계정 설정" else "AI 설정",
                AppRoutes.AiAccount(),
            ),
            AssistantScreen("screen-settings", "설정", AppRoutes.Settings),
            AssistantScreen("screen-all", "전체", AllRoute),
        )

    /**
     * Ensures the auth-state collector is launched at most once, even if warmUp runs more than
     * once.
     */
    private val watchingAuth = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * These getters filter features again on every call; they return null when that feature failed
     * to build.
     */
    private val inventoryFeature: InventoryFeature?
        get() = features.filterIsInstance<InventoryFeature>().firstOrNull()

    private val contractFeature: ContractFeature?
        get() = features.filterIsInstance<ContractFeature>().firstOrNull()

    val dataOwner get() = accountGuard.owner

    /**
     * Does nothing outside server mode, where the features have no server copy to refresh.
     */
    suspend fun onAppVisible() {
        if (!serverMode) return
        inventoryFeature?.onAppVisible()
        contractFeature?.onAppVisible()
    }

    /**
     * Sums the first value from each unsent-count flow. A missing feature or a failed read counts
     * as 0. For example, inventory 3 with a contract read that throws gives 3.
     */
    private suspend fun unsentRecordCount(): Int =
        (runCatching { inventoryFeature?.unsentCount()?.first() }.getOrNull() ?: 0) +
            (runCatching { contractFeature?.unsentCount()?.first() }.getOrNull() ?: 0)

    /**
     * Role sign-out and assistant closing run on Main.immediate. Then each local copy is either
     * wiped (dropUnsent) or given the user id to keep. Each feature step is wrapped on its own, so
     * one failure does not skip the later clears.
     */
    private suspend fun forgetAccount(
        userId: String,
        dropUnsent: Boolean,
    ) {
        withContext(Dispatchers.Main.immediate) {
            roleFeatures.forEach { feature ->
                runCatching { feature.onSignedOut() }
                    .onFailure { Log.e(TAG, "onSignedOut of '${feature.id}' failed", it) }
            }
            closeAssistants()
        }
        val inventory = inventoryFeature
        runCatching {
            if (dropUnsent) inventory?.clearServerData() else inventory?.onSignedOut(userId)
        }.onFailure { Log.e(TAG, "Inventory copy could not be cleared", it) }
        val contract = contractFeature
        runCatching {
            if (dropUnsent) contract?.clearServerData() else contract?.onSignedOut(userId)
        }.onFailure { Log.e(TAG, "Contracts could not be cleared", it) }
        runCatching { server?.media?.clearCache() }.onFailure { Log.e(TAG, "Media cache could not be cleared", it) }
        GripCatalogSource.clear()
        AndroidMediaPreparer.clearPrepared(appContext)
        DecodedImages.clear(appContext)
    }

    /**
     * Each feature runs its sign-in check independently. The server grip table is then reloaded.
     */
    private suspend fun onAccountSignedIn(userId: String) {
        runCatching { inventoryFeature?.onSignedIn(userId) }
            .onFailure { Log.e(TAG, "Inventory sign-in check failed", it) }
        runCatching { contractFeature?.onSignedIn(userId) }
            .onFailure { Log.e(TAG, "Contract sign-in check failed", it) }
        loadServerGripTable()
    }

    /**
     * The load runs in appScope, so the sign-in callback does not wait for it. Without a server
     * this does nothing.
     */
    private fun loadServerGripTable() {
        val s = server ?: return
        appScope.launch { GripCatalogSource.loadFrom(s.client) }
    }

    private fun serverAiHooks(): ServerAiHooks? =
        accountFeature?.let { account ->
            ServerAiHooks(
                title = "AI 설정",
                status = { account.aiCardStatus() },
                screen = { onBack -> account.AiSettings(onBack) },
            )
        }

    /**
     * The voice toggle is always present. The scan-tips toggle appears only when the inventory
     * feature was created.
     */
    private fun settingsToggles(): List<com.velnerio.feature.settings.general.SettingsToggle> =
        buildList {
            val controls = com.velnerio.feature.assistant.AssistantPrefs(appContext)
            add(
                com.velnerio.feature.settings.general.SettingsToggle(
                    section = "음성 비서",
                    title = "소리로 듣기",
                    checked = controls.speakEnabled,
                    onCheckedChange = controls::setSpeakEnabled,
                    subtitle = "답을 소리로 읽어 줘요",
                ),
            )
            inventoryFeature?.let { inventory ->
                add(
                    com.velnerio.feature.settings.general.SettingsToggle(
                        section = "스캔",
                        title = "다음부터는 바로 스캔",
                        checked = inventory.skipScanTipsFlow(),
                        onCheckedChange = inventory::setSkipScanTips,
                        subtitle = "재고 스캔 전 안내를 건너뛰어요",
                    ),
                )
            }
        }

    /**
     * Ignored outside server mode. For example, switching from "staff" to "admin" records "admin"
     * and closes the staff controller. Calling with the current mode and no cached controller
     * changes nothing, because previous equals mode.
     */
    fun setMode(mode: String) {
        if (!serverMode) return
        synchronized(assistantsByMode) {
            if (mode != currentMode || !assistantsByMode.containsKey(mode)) {
                val previous = currentMode
                currentMode = mode
                // The assistant of the mode being left is closed but stays cached.
                if (previous != mode) {
                    assistantsByMode[previous]?.let { controller ->
                        runCatching { controller.close() }
                    }
                }
            }
        }
    }

    /**
     * The controllers are copied and the map cleared under the lock, but close() runs after the
     * lock is released, so controller shutdown never runs while other threads wait on the map.
     */
    private fun closeAssistants() {
        val controllers: List<AssistantController>
        synchronized(assistantsByMode) {
            controllers = assistantsByMode.values.toList()
            assistantsByMode.clear()
        }
        controllers.forEach { controller ->
            runCatching {
                controller.close()
            }
        }
    }

    /**
     * Server mode picks the cached controller for the current mode; otherwise the single direct
     * assistant is used.
     */
    val assistant: AssistantController
        get() = if (serverMode) assistantFor(currentMode) else directAssistant

    /**
     * Builds at most one controller per mode while holding the lock. It combines the feature
     * assistants with each role's assistant for that mode, dropping roles whose assistant throws.
     * The lambda reads currentMode live.
     */
    private fun assistantFor(mode: String): AssistantController =
        synchronized(assistantsByMode) {
            assistantsByMode.getOrPut(mode) {
                AssistantController.create(
                    appContext,
                    aiService,
                    features.mapNotNull { featureAssistant(it) } +
                        roleFeatures.mapNotNull { feature -> runCatching { feature.assistant(mode) }.getOrNull() },
                    serverAssistantScreens(mode),
                    server?.client,
                    { currentMode },
                    VoiceAskDefaults.examplesFor(mode),
                )
            }
        }

    /**
     * Forces the AI service, account feature and feature list, starts the auth watch, and logs the
     * elapsed milliseconds. The screen count stays 0 in server mode, so the direct assistant is
     * not built needlessly.
     */
    fun warmUp(): AiService {
        val start = SystemClock.elapsedRealtime()
        val ai = aiService
        accountFeature
        watchSignOut()
        val rowCount = features.size
        val overlayCount = if (serverMode) 0 else directAssistant.screens.size
        Log.i(
            TAG,
            "Startup objects ready in ${SystemClock.elapsedRealtime() - start} ms " +
                "(AI: ${ai.javaClass.simpleName}, $rowCount features, $overlayCount assistant screens)",
        )
        return ai
    }

    /**
     * Returns early without a server or when already watching. Otherwise it collects auth states
     * for the scope's lifetime and hands each one to the guard.
     */
    private fun watchSignOut() {
        val s = server
        if (s == null || !watchingAuth.compareAndSet(false, true)) return
        appScope.launch {
            s.auth.state.collect { state -> accountGuard.onState(state) }
        }
    }

    private fun createAiServiceSafely(): AiService =
        try {
            createAiService(appContext)
        } catch (e: Exception) {
            Log.e(TAG, "AI service could not start; AI features are disabled for this session", e)
            UnavailableAiService()
        } catch (e: NotImplementedError) {
            Log.e(TAG, "AI service is not available in this build", e)
            UnavailableAiService()
        } catch (e: LinkageError) {
            Log.e(TAG, "AI SDK classes could not be loaded", e)
            UnavailableAiService()
        }

    private fun createServerAiServiceSafely(server: ServerContainer): AiService =
        try {
            createServerAiService(appContext, server.aiGateway)
        } catch (e: Exception) {
            Log.e(TAG, "Server AI service could not start; AI features are disabled for this session", e)
            UnavailableAiService()
        } catch (e: LinkageError) {
            Log.e(TAG, "AI SDK classes could not be loaded", e)
            UnavailableAiService()
        }

    /**
     * Reading feature.assistant may throw. Returning null leaves that feature's assistant out of
     * the controller.
     */
    private fun featureAssistant(feature: FeatureEntry): FeatureAssistant? {
        try {
            return feature.assistant
        } catch (e: Exception) {
            Log.e(TAG, "Assistant of feature '${feature.id}' could not be created and is left out", e)
        } catch (e: NotImplementedError) {
            Log.e(TAG, "Assistant of feature '${feature.id}' is not implemented in this build", e)
        }
        return null
    }

    /**
     * inline lets the create lambda run in place. Errors other than NotImplementedError still
     * propagate to the caller.
     */
    private inline fun roleFeature(
        id: String,
        create: () -> RoleFeature,
    ): RoleFeature? {
        try {
            return create()
        } catch (e: Exception) {
            Log.e(TAG, "Role feature '$id' could not be created and is hidden", e)
        } catch (e: NotImplementedError) {
            Log.e(TAG, "Role feature '$id' is not implemented in this build", e)
        }
        return null
    }

    /**
     * Same guard as roleFeature, except that create may itself return null to mean the feature is
     * absent.
     */
    private inline fun feature(
        id: String,
        create: () -> FeatureEntry?,
    ): FeatureEntry? {
        try {
            return create()
        } catch (e: Exception) {
            Log.e(TAG, "Feature '$id' could not be created and is hidden", e)
        } catch (e: NotImplementedError) {
            Log.e(TAG, "Feature '$id' is not implemented in this build", e)
        }
        return null
    }

    private companion object {
        private const val TAG = "AppContainer"
        /**
         * A getter, so BuildConfig.API_BASE_URL is read on each access rather than copied into a
         * field.
         */
        private val SERVER_URL get() = BuildConfig.API_BASE_URL
    }
}
