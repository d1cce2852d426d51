package com.velnerio.core.ai.internal

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import androidx.datastore.preferences.preferencesDataStore
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AnalysisQuality
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ai.ProviderState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * 계정 설정 Preferences DataStore 읽기/쓰기. 설정 손상/IO 실패는 빈 설정으로 복구한다.
 *
 * @param context applicationContext를 얻는 데 쓴다.
 */
internal class AccountStore(context: Context) {
    /** 계정/설정 DataStore. */
    private val dataStore: DataStore<Preferences> = context.applicationContext.aiAccountDataStore

    /** 현재 설정 스냅샷을 읽는다. 손상/IO 실패 시 빈 설정(=계정 미설정)으로 복구한다. */
    suspend fun read(): Preferences = try {
        // IOException from the store becomes an empty snapshot. Other errors are rethrown here and
        // then caught below, so only cancellation ever escapes read(). first() takes just the
        // current snapshot and then stops collecting.
        dataStore.data
            .catch { error ->
                if (error is IOException) emit(emptyPreferences()) else throw error
            }
            .first()
    } catch (e: Exception) {
        // Cancellation must keep propagating. Otherwise a cancelled caller would get an empty
        // snapshot and treat the account as not set up.
        if (e is CancellationException) throw e
        Log.w(TAG, "AI 계정 설정을 읽지 못했어요 (${e.javaClass.simpleName})")
        emptyPreferences()
    }

    /** 동시 쓰기를 원자적으로 반영한다([transform]을 MutablePreferences에 적용). */
    suspend fun edit(transform: (MutablePreferences) -> Unit): Preferences =
        dataStore.edit { transform(it) }

    /**
     * provider별 설정 키 묶음. 키 이름은 provider enum명의 소문자를 접두사로 쓴다.
     */
    internal class ProviderKeys(provider: AiProvider) {
        /**
         * Every stored key depends on the enum constant name, for example CLAUDE gives
         * "claude_api_key_enc". Renaming a constant orphans all values saved under the old name.
         */
        private val prefix = provider.name.lowercase()

        /** 암호화된 API 키. */
        val encryptedKey = stringKey("${prefix}_api_key_enc")

        /** 키 힌트. */
        val keyHint = stringKey("${prefix}_key_hint")

        /** 선택 모델(기본값 폴백은 [ModelCatalog.defaultModel]). */
        val model = stringKey("${prefix}_model")

        /** 크레딧 상태([CreditStatus] enum명). */
        val credit = stringKey("${prefix}_credit")

        /** 마지막 크레딧 확인 시각. */
        val creditCheckedAt = longKey("${prefix}_credit_checked_at")

        /** 키 무효 여부. */
        val keyInvalid = booleanKey("${prefix}_key_invalid")
    }

    companion object {
        private const val TAG = "FlexAi"

        /** 현재 활성 provider(AiProvider enum명). */
        val ACTIVE_PROVIDER = stringKey("active_provider")

        /** 분석 품질 단계(AnalysisQuality enum명). */
        val QUALITY = stringKey("analysis_quality_v3")

        /** provider별 키 묶음 캐시. */
        private val claudeKeys = ProviderKeys(AiProvider.CLAUDE)
        /** @see claudeKeys */
        private val openAiKeys = ProviderKeys(AiProvider.OPENAI)

        /** provider별 키 묶음을 반환한다. */
        fun keys(provider: AiProvider): ProviderKeys = when (provider) {
            // The `when` is exhaustive, so adding an AiProvider entry requires a new ProviderKeys
            // instance here. initialState and toState also list both providers by hand.
            AiProvider.CLAUDE -> claudeKeys
            AiProvider.OPENAI -> openAiKeys
        }

        /** provider별 키스토어 AAD. */
        fun aad(provider: AiProvider): String = "velnerio:${provider.name}"

        /** 아직 설정이 읽히지 않은 초기 상태. */
        fun initialState(): AiAccountState = AiAccountState(
            claude = emptyProvider(AiProvider.CLAUDE),
            openAi = emptyProvider(AiProvider.OPENAI),
            activeProvider = null,
            quality = AnalysisQuality.DEFAULT,
            loaded = false,
        )

        /** 미로그인 provider 상태 — 모델은 카탈로그 기본값. */
        private fun emptyProvider(provider: AiProvider): ProviderState = ProviderState(
            provider = provider,
            loggedIn = false,
            keyHint = null,
            model = ModelCatalog.defaultModel(provider),
            credit = CreditStatus.UNKNOWN,
            creditCheckedAt = 0L,
            keyInvalid = false,
        )

        /** 해당 provider가 로그인(암호화 키 보유) 상태인가. */
        fun isLoggedIn(prefs: Preferences, provider: AiProvider): Boolean =
            !prefs[keys(provider).encryptedKey].isNullOrBlank()

        /** Preferences 스냅샷을 계정 상태로 변환한다. */
        fun toState(prefs: Preferences): AiAccountState = AiAccountState(
            claude = providerState(prefs, AiProvider.CLAUDE),
            openAi = providerState(prefs, AiProvider.OPENAI),
            activeProvider = prefs[ACTIVE_PROVIDER]?.let { name ->
                AiProvider.entries.firstOrNull { it.name == name }
            }?.takeIf { provider -> isLoggedIn(prefs, provider) }
                ?: // 저장된 active가 없거나 로그인 상태가 아니면 로그인된 쪽으로 보정한다(Claude 우선).
                if (isLoggedIn(prefs, AiProvider.CLAUDE)) AiProvider.CLAUDE
                else if (isLoggedIn(prefs, AiProvider.OPENAI)) AiProvider.OPENAI
                else null,
            quality = prefs[QUALITY]?.let { name -> AnalysisQuality.entries.firstOrNull { it.name == name } } ?: AnalysisQuality.DEFAULT,
            loaded = true,
        )

        /**
         * provider별 설정을 읽는다. 미로그인이면 키 힌트는 null, 크레딧은
         * [CreditStatus.UNKNOWN]·0L, 무효 플래그는 false로 둔다.
         */
        private fun providerState(prefs: Preferences, provider: AiProvider): ProviderState {
            val keyAccessor = keys(provider)
            // Hint, credit, check time and the invalid flag are shown only while an encrypted key
            // exists. Any leftover values are ignored and reported as defaults. The model is read
            // either way, and a blank value falls back to the catalog default.
            val loggedIn = isLoggedIn(prefs, provider)
            return ProviderState(
                provider = provider,
                loggedIn = loggedIn,
                keyHint = if (loggedIn) prefs[keyAccessor.keyHint] else null,
                model = prefs[keyAccessor.model]?.takeIf { it.isNotBlank() }
                    ?: ModelCatalog.defaultModel(provider),
                credit = if (loggedIn)
                    prefs[keyAccessor.credit]?.let { name -> CreditStatus.entries.firstOrNull { it.name == name } }
                        ?: CreditStatus.UNKNOWN
                else CreditStatus.UNKNOWN,
                creditCheckedAt = if (loggedIn) prefs[keyAccessor.creditCheckedAt] ?: 0L else 0L,
                keyInvalid = if (loggedIn) prefs[keyAccessor.keyInvalid] ?: false else false,
            )
        }

        /**
         * provider별 로그인 설정을 제거한다: 암호화된 키 + 키 힌트 + 크레딧 캐시 + 무효 플래그.
         * 모델 선택은 유지한다.
         */
        fun clearCredentials(prefs: MutablePreferences, provider: AiProvider) {
            val keyAccessor = keys(provider)
            // The model key is deliberately not removed, so the selection survives a logout and a
            // later login.
            prefs.remove(keyAccessor.encryptedKey)
            prefs.remove(keyAccessor.keyHint)
            prefs.remove(keyAccessor.credit)
            prefs.remove(keyAccessor.creditCheckedAt)
            prefs.remove(keyAccessor.keyInvalid)
            // active 포인터 보정: 비어 있거나 로그아웃한 쪽을 가리키면 다른 provider로 넘기고,
            // 그쪽도 미로그인이면 제거.
            val otherProvider = AiProvider.entries.first { it != provider }
            val active = prefs[ACTIVE_PROVIDER]
            // The active pointer names the other provider, so logging this one out leaves it
            // unchanged.
            if (active != null && active != provider.name) return
            // Hand over only if the other provider still holds a non-blank encrypted key.
            // Otherwise the pointer is removed, so toState resolves active to null.
            if (isLoggedIn(prefs, otherProvider)) {
                prefs[ACTIVE_PROVIDER] = otherProvider.name
            } else {
                prefs.remove(ACTIVE_PROVIDER)
            }
        }
    }
}

/**
 * A corrupt file is replaced with empty preferences, so stored account values are lost instead of
 * reads failing.
 */
internal val Context.aiAccountDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "flex_ai_account",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
