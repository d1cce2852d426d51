package com.velnerio.app.home

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiService
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.HomeRecentItem
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * View-model главного экрана: тонкий мост между контрактом [FeatureEntry] и Compose-UI.
 *
 *  - собираем per-feature summary-flow в [summaries] (ключ — id фичи, значение — строка;
 *    если фича вернула null или пустую строку, записи нет);
 *  - [summariesLoaded] — маркер первой полной подгрузки, который не ждёт медленные
 *    summary бесконечно (есть таймаут);
 *  - собираем per-feature recent-flow и мерджим их через
 *    [HomeLogic.mergeRecent] в один StateFlow для блока «Недавно используете»;
 *  - подписываемся на каждую фичу один раз на время жизни ViewModel; summary
 *    переподписываются только при смене календарного дня ([today]);
 *  - [refreshCreditIfStale] — пассивное обновление ИИ-кредита с дедупом по `creditJob`
 *    и ограничением частоты.
 *
 * Мерж «недавних» — в [HomeLogic].
 */
class HomeViewModel(
    private val features: List<FeatureEntry>,
    private val aiService: AiService,
    private val today: () -> LocalDate = { LocalDate.now() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    summaryLoadTimeoutMillis: Long = SUMMARY_LOAD_TIMEOUT_MILLIS,
) : ViewModel() {

    /** Состояние ИИ-аккаунта из [AiService]. */
    val aiState: StateFlow<AiAccountState> = aiService.state

    private val _summaries = MutableStateFlow<Map<String, String>>(emptyMap())
    val summaries: StateFlow<Map<String, String>> = _summaries.asStateFlow()

    // With no features, nothing ever reports a summary, so the flag must start true.
    private val _summariesLoaded = MutableStateFlow(features.isEmpty())

    /**
     * `true`, когда каждый summary-flow хотя бы раз опубликовал первый результат
     * (значение или `null`) либо истёк таймаут загрузки.
     */
    val summariesLoaded: StateFlow<Boolean> = _summariesLoaded.asStateFlow()

    /**
     * Последние списки «недавних» по каждой фиче. Мерж [HomeLogic.mergeRecent] читает
     * их все целиком при обновлении любой одной фичи.
     */
    private val recentByFeature = mutableMapOf<String, List<HomeRecentItem>>()
    private val _recent = MutableStateFlow<List<HomeRecentItem>>(emptyList())

    /**
     * Объединённый список «Недавно используете» из всех фич, см. [HomeLogic.mergeRecent].
     */
    val recent: StateFlow<List<HomeRecentItem>> = _recent.asStateFlow()

    /**
     * Id фич, чьи summary-flow уже опубликовали первый результат (значение или null).
     */
    private val reportedSummaries = mutableSetOf<String>()

    /**
     * Активные per-feature summary-job-ы. Ключ — id фичи. При смене дня job каждой фичи
     * отменяется и создаётся заново.
     */
    private val summaryJobs = mutableMapOf<String, Job>()

    /**
     * День, на который построены summary-подписки.
     */
    private var summaryDate: LocalDate = today()

    /**
     * Job активного пассивного запроса кредита. Пока он в полёте (`isActive`), повторный
     * вызов [refreshCreditIfStale] — no-op.
     */
    private var creditJob: Job? = null

    /**
     * Момент (по [SystemClock.elapsedRealtime]) запуска последнего пассивного запроса кредита;
     * ограничивает частоту запросов.
     */
    private var lastCreditRequestAt = 0L

    // This block must stay below every property declaration: observeSummary touches summaryJobs
    // and reportedSummaries, which would still be null here if they were declared after it.
    init {
        features.forEach(::observeSummary)
        features.forEach(::observeRecent)
        // Фича, чей summary ничего не публикует, не должна держать флаг загрузки вечно:
        // по таймауту считаем summary загруженными.
        //
        // Если фич нет вообще, флаг уже `true` и таймаут не нужен.
        if (!_summariesLoaded.value) {
            viewModelScope.launch {
                delay(summaryLoadTimeoutMillis)
                // Setting the flag here makes any later markSummaryReported call a no-op.
                _summariesLoaded.value = true
            }
        }
    }

    /**
     * Главный экран вернулся на передний план. В тот же календарный день подписки
     * не перезапускаются; при смене дня все summary-подписки создаются заново.
     *
     * Кредит здесь не обновляется — для этого есть [refreshCreditIfStale].
     */
    fun onResumed() {
        val today = today()
        // On a day change, summariesLoaded stays true and old entries remain in summaries until
        // each new subscription emits.
        if (today == summaryDate) return
        summaryDate = today

        features.forEach(::observeSummary)
    }

    /**
     * Пассивное обновление баланса ИИ-кредита через [AiService.refreshCreditIfStale].
     *
     * Не запускается, пока предыдущий запрос ещё активен или с запуска прошлого прошло
     * меньше [CREDIT_REQUEST_THROTTLE_MILLIS]. Ошибки, кроме отмены, только логируются.
     */
    fun refreshCreditIfStale() {
        val now = SystemClock.elapsedRealtime()
        if (creditJob?.isActive == true) return
        // Zero means never requested. elapsedRealtime is monotonic, so wall-clock changes do not
        // affect the throttle. Example: a request at 100_000 ms blocks further requests until
        // 700_000 ms.
        if (lastCreditRequestAt != 0L && now - lastCreditRequestAt < CREDIT_REQUEST_THROTTLE_MILLIS) return
        // The throttle counts from launch, not completion, so a slow or failed request still
        // starts the 10-minute window.
        lastCreditRequestAt = now

        creditJob = viewModelScope.launch {
            try {
                aiService.refreshCreditIfStale()
            } catch (cancellation: CancellationException) {
                // Rethrowing keeps viewModelScope cancellation working instead of logging it as a
                // failure.
                throw cancellation // не глотаем
            } catch (error: Exception) {
                Log.w(TAG, "Credit refresh failed", error)
            }
        }
    }

    private fun observeSummary(feature: FeatureEntry) {
        // Если подписка на [feature] уже есть — отменяем её перед переподпиской.
        summaryJobs.remove(feature.id)?.cancel()

        // Wrapping in flow {} defers the feature.summary() call to collection, so an exception
        // thrown by the call itself also runs on ioDispatcher and reaches catch below.
        val job = flow { emitAll(feature.summary()) }
            .map { it?.trim()?.takeIf(String::isNotEmpty) }
            // Не публикуем повтор того же значения.
            .distinctUntilChanged()
            // Сбор summary — на ioDispatcher.
            .flowOn(ioDispatcher)
            // Изолирует сбой одной фичи от остальных.
            .catch { error ->
                Log.w(TAG, "Summary of '${feature.id}' failed", error)
                // Emitting null after a failure drops any stale entry and still marks the feature
                // reported, so one broken feature does not hold summariesLoaded until the timeout.
                emit(null)
            }
            .onEach { summary ->
                _summaries.update {
                    if (summary == null) it - feature.id else it + (feature.id to summary)
                }
                // This runs after flowOn, in viewModelScope's dispatcher, so the plain mutable set
                // and map are touched from one thread only.
                markSummaryReported(feature.id)
            }
            .launchIn(viewModelScope)

        summaryJobs[feature.id] = job
    }

    private fun observeRecent(feature: FeatureEntry) {
        // Each feature contributes at most 5 recent items. A failure is treated as an empty list,
        // which removes that feature's items.
        flow { emitAll(feature.recent(HomeLogic.RECENT_LIMIT)) }
            .distinctUntilChanged()
            .flowOn(ioDispatcher)
            .catch { emit(emptyList()) }
            .onEach { items ->
                if (items.isEmpty()) recentByFeature.remove(feature.id)
                else recentByFeature[feature.id] = items
                // Iterating features, not recentByFeature, keeps the merge input in feature-list
                // order whichever feature emitted last. Features with no items are skipped.
                _recent.value = HomeLogic.mergeRecent(
                    perFeature = features.mapNotNull { recentByFeature[it.id] },
                )
            }
            .launchIn(viewModelScope)
    }

    private fun markSummaryReported(featureId: String) {
        if (_summariesLoaded.value) return
        reportedSummaries += featureId
        if (features.all { it.id in reportedSummaries }) _summariesLoaded.value = true
    }

    private companion object {
        const val TAG = "HomeViewModel"
        const val SUMMARY_LOAD_TIMEOUT_MILLIS = 3_000L

        /** Минимальный интервал между пассивными запросами кредита — 10 минут. */
        const val CREDIT_REQUEST_THROTTLE_MILLIS = 10 * 60 * 1_000L
    }
}
