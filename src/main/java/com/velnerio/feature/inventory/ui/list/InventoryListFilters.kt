/*
 * Holds the inventory list's filters: query, period, category, view, calendar month and calendar
 * day. Each one is a StateFlow seeded from a SavedStateHandle key. Every setter updates its flow
 * and writes the same value back under its key, so the state can be restored later. applyRouteArgs
 * pushes navigation arguments through those setters only once per saved state and returns the
 * record id to select.
 */
package com.velnerio.feature.inventory.ui.list

import androidx.lifecycle.SavedStateHandle
import com.velnerio.feature.inventory.InventoryHomeRoute
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 재고관리 목록 필터 상태. SavedStateHandle에 저장해 유지한다.
 */
class InventoryListFilters(private val savedState: SavedStateHandle) {

    /**
     * An absent key starts the query empty.
     */
    private val _query = MutableStateFlow(savedState.get<String>(KEY_QUERY) ?: "")
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * The period is stored as a string through PeriodCodec, so decode here must accept whatever
     * encode in setPeriod writes.
     */
    private val _period = MutableStateFlow(PeriodCodec.decode(savedState.get<String>(KEY_PERIOD)))
    val period: StateFlow<PeriodFilter> = _period.asStateFlow()

    /**
     * setCategory stores the enum name, and an absent key restores as null.
     */
    private val _category = MutableStateFlow(
        savedState.get<String>(KEY_CATEGORY)?.let { InventoryCategory.fromStoredOrNull(it) },
    )
    val category: StateFlow<InventoryCategory?> = _category.asStateFlow()

    /**
     * The stored name is matched against the InventoryView entries, and an absent or unknown name
     * falls back to LIST.
     */
    private val _view = MutableStateFlow(
        savedState.get<String>(KEY_VIEW)?.let { stored -> InventoryView.entries.firstOrNull { it.name == stored } }
            ?: InventoryView.LIST,
    )
    val view: StateFlow<InventoryView> = _view.asStateFlow()

    /**
     * runCatching turns a malformed stored month into null instead of throwing; setMonth writes
     * the ISO form that parse reads.
     */
    private val _month = MutableStateFlow(savedState.get<String>(KEY_MONTH)?.let { runCatching { YearMonth.parse(it) }.getOrNull() })
    val month: StateFlow<YearMonth?> = _month.asStateFlow()

    /**
     * Same as the month: a day that fails to parse restores as null.
     */
    private val _day = MutableStateFlow(savedState.get<String>(KEY_DAY)?.let { runCatching { LocalDate.parse(it) }.getOrNull() })
    val day: StateFlow<LocalDate?> = _day.asStateFlow()

    fun setCategory(value: InventoryCategory?) { _category.value = value; savedState[KEY_CATEGORY] = value?.name }

    fun setView(value: InventoryView) { _view.value = value; savedState[KEY_VIEW] = value.name }

    fun setMonth(value: YearMonth?) { _month.value = value; savedState[KEY_MONTH] = value?.toString() }

    fun setDay(value: LocalDate?) { _day.value = value; savedState[KEY_DAY] = value?.toString() }

    /**
     * For example, a 45-character input keeps only its first 40 characters, and the flow and the
     * saved state both get that truncated value.
     */
    fun setQuery(value: String) {
        // 검색어는 최대 40자까지만 유지한다.
        val next = value.take(40)
        _query.value = next
        savedState[KEY_QUERY] = next
    }

    fun setPeriod(value: PeriodFilter) {
        _period.value = value
        savedState[KEY_PERIOD] = PeriodCodec.encode(value)
    }

    /**
     * 라우트 인자를 한 번만 적용하고, 선택할 기록 id를 반환한다.
     *
     * 한 번 적용 후 같은 라우트 인자를 받아도 다시 적용되지 않는다. 적용하지 않는
     * key(알 수 없는 category/view/date 등)는 기존 값을 유지한다.
     */
    fun applyRouteArgs(args: InventoryHomeRoute, today: LocalDate): Long? {
        // The flag lives in the saved state, so a repeat call with the same handle returns null
        // and leaves any user changes in place.
        if (savedState.get<Boolean>(KEY_ARGS_APPLIED) == true) return null
        // The flag is set before the arguments are applied, so a failure partway through does not
        // lead to a second attempt.
        savedState[KEY_ARGS_APPLIED] = true
        // Each helper returns null for an argument it does not apply, which skips the setter and
        // keeps the current value.
        InventoryRouteArgs.period(args.dateFrom, args.dateTo, today)?.let(::setPeriod)
        InventoryRouteArgs.query(args.query)?.let(::setQuery)
        InventoryRouteArgs.category(args.category)?.let(::setCategory)
        InventoryRouteArgs.view(args.view)?.let(::setView)
        // The month is derived from both the month and the day arguments.
        InventoryRouteArgs.month(args.month, args.day)?.let(::setMonth)
        InventoryRouteArgs.date(args.day)?.let(::setDay)
        return InventoryRouteArgs.selection(args.selectRecordId)
    }

    /**
     * Renaming these keys would stop values saved under the old names from being restored.
     */
    private companion object {
        const val KEY_QUERY = "inventory_list_query"
        const val KEY_PERIOD = "inventory_list_period"
        const val KEY_CATEGORY = "inventory_list_category"
        const val KEY_VIEW = "inventory_list_view"
        const val KEY_MONTH = "inventory_calendar_month"
        const val KEY_DAY = "inventory_calendar_day"
        const val KEY_ARGS_APPLIED = "inventory_route_args_applied"
    }
}
