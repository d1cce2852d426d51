package com.velnerio.feature.inventory.ui.stock

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.serverMessageOr
import com.velnerio.feature.inventory.InventoryStockRoute
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.data.StockSaveResult
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.ui.list.InventoryRouteArgs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 재고창 — 저장소의 재고를 분류·검색어로 걸러 보여 주고 입력·편집·삭제를 저장소로 흘려보낸다.
 * 진입 인자로 넘어온 품목은 강조해 짚어 준다.
 */
class StockViewModel(
    private val savedState: SavedStateHandle,
    private val repository: InventoryStore,
    /** 진입 인자. 한 번 적용된 뒤(savedState 에 기록된 뒤)에는 무시된다. */
    args: InventoryStockRoute = InventoryStockRoute(),
) : ViewModel() {

    /** 선택 칩: null = 전체. 회전(프로세스 사망 후 복원)을 위해 saveable. */
    private val category = MutableStateFlow(
        savedState.get<String>(KEY_CATEGORY)?.let(InventoryCategory::fromStoredOrNull),
    )

    /** 검색어 — savedState 에 보관한다. 진입 검색어도 여기로 들어온다. */
    private val _query = MutableStateFlow(savedState.get<String>(KEY_QUERY).orEmpty())
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * 강조할 품목 key 들(공백 구분 원문). savedState 에 값이 있으면 그것을 쓰고,
     * 없으면 진입 인자를 savedState 에 기록해 둔다.
     */
    private val highlight: String? = savedState[KEY_HIGHLIGHT] ?: args.highlight
        .also { savedState[KEY_HIGHLIGHT] = it }

    /** 재고·분류·검색어를 묶은 화면 상태. 구독이 끊겨도 5초간 유지한다. */
    val state: StateFlow<StockUiState> = combine(repository.observeStock(), category, query) { all, cat, q ->
        buildStockState(all, cat, q, highlightKeys(highlight))
    }.catch {
        // An upstream failure ends the combined flow. This error state is emitted in its place, so
        // the collector does not crash.
        emit(
            StockUiState(
                false,
                error = "재고를 불러오지 못했어요. 앱을 다시 열어 주세요.",
            ),
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        StockUiState(),
    )

    /**
     * 일회성 알림(Snackbar) — 저장/삭제 결과를 한 번씩 흘린다. 소비는 [consumeMessage].
     * 단일 슬롯이라 여러 결과가 겹치면 마지막 결과로 덮인다.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        // 진입 인자는 한 번만 적용한다: savedState 에 적용 표시를 남겨, 복원된 인스턴스는
        // 진입 인자로 사용자의 필터를 다시 덮지 않는다.
        if (savedState.get<Boolean>(KEY_ARGS_APPLIED) != true) {
            // The flag is written before the arguments are applied. Since onCategoryChange and
            // onQueryChange also write to savedState, a restored instance keeps the user's later
            // filter instead of the entry arguments.
            savedState[KEY_ARGS_APPLIED] = true
            // A null result leaves the category restored from savedState as it is.
            InventoryRouteArgs.category(args.category)?.let(::onCategoryChange)
            InventoryRouteArgs.query(args.query)?.let(::onQueryChange)
        }
    }

    /** 선택 칩 전환 (null = 전체). 회전 뒤 복원되도록 기록한다. */
    fun onCategoryChange(value: InventoryCategory?) {
        category.value = value
        savedState[KEY_CATEGORY] = value?.name
    }

    /** 검색어 입력 — 최대 40자까지 받아 savedState 에 기록한다. */
    fun onQueryChange(value: String) {
        // Longer input is cut, not rejected: 45 characters keep the first 40.
        val bounded = value.take(40)
        _query.value = bounded
        savedState[KEY_QUERY] = bounded
    }

    /**
     * 추가/편집 시트 저장. 결과를 알림으로 남기고, 저장·합치기·이미 지워진 품목일 때 [onDone] 를 부른다.
     */
    fun save(item: StockItem, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            val result = try {
                repository.saveStockItem(item)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a cancelled viewModelScope is never reported to
                // the user as a failed save.
                throw cancelled
            } catch (@Suppress("TooGenericExceptionCaught") failure: Exception) {
                _message.value = failure.serverMessageOr("저장하지 못했어요. 다시 시도해 주세요.")
                return@launch
            }
            // Only Saved, Merged and NotFound call onDone. Duplicate and InvalidName leave the
            // sheet open for correction.
            _message.value = when (result) {
                is StockSaveResult.Saved -> {
                    onDone()
                    "저장했어요 · ${result.item.name} ${result.item.quantityText}"
                }
                is StockSaveResult.Merged -> {
                    onDone()
                    "이미 있던 품목에 더했어요 · ${result.item.name} ${result.item.quantityText}"
                }
                is StockSaveResult.Duplicate ->
                    "${result.other.category.label}에 같은 이름의 품목이 이미 있어요"
                StockSaveResult.InvalidName -> "품목 이름을 적어 주세요"
                // 편집하던 품목이 이미 지워졌으면 시트도 닫는다.
                StockSaveResult.NotFound -> {
                    onDone()
                    "이미 지워진 품목이에요"
                }
            }
        }
    }

    /** 빼기 = 재고에서 삭제. 이름을 되살려 알림에 적는다(지운 뒤엔 찾을 길이 없다). */
    fun delete(item: StockItem) {
        viewModelScope.launch {
            // runCatching also catches cancellation, so onFailure has to rethrow it itself.
            runCatching { repository.deleteStockItem(item.id) }
                .onSuccess { removed ->
                    _message.value = if (removed) "재고에서 뺐어요 · ${item.name}" else "이미 지워진 품목이에요"
                }
                .onFailure { failure ->
                    if (failure is CancellationException) throw failure
                    _message.value = failure.serverMessageOr("삭제하지 못했어요. 다시 시도해 주세요.")
                }
        }
    }

    fun consumeMessage() {
        // StateFlow drops a value equal to the current one. Clearing the slot lets the same text
        // show again on a later result.
        _message.value = null
    }

    /**
     * These keys name values already held in savedState. Renaming one loses that value on restore.
     */
    private companion object {
        // savedState 키
        const val KEY_CATEGORY = "stock_category"
        const val KEY_QUERY = "stock_query"
        const val KEY_HIGHLIGHT = "stock_highlight"
        const val KEY_ARGS_APPLIED = "stock_args_applied"
    }
}
