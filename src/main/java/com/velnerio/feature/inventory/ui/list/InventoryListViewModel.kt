/*
 * Turns stored inventory records and the user's list filters into one screen state, and summarises
 * stock for the same screen. Filter values live in InventoryListFilters, and the selected record
 * id lives in the SavedStateHandle, so both stay with the saved state. Each new record list or
 * filter change reruns buildListState on the Default dispatcher, with today taken fresh from the
 * injected clock. Both exposed flows stay active while observed and for five seconds after the
 * last collector leaves. buildListState is a pure function, so the list, calendar and chip counts
 * can be tested without the view model.
 */
package com.velnerio.feature.inventory.ui.list

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiService
import com.velnerio.feature.inventory.InventoryHomeRoute
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryStats
import java.time.ZoneId

/**
 * clock is read during init and on every recomputation, so a test can pin today by passing a
 * lambda that returns a fixed date.
 */
class InventoryListViewModel(
    private val savedState: SavedStateHandle,
    private val repository: InventoryStore,
    ai: AiService,
    private val clock: () -> LocalDate = { LocalDate.now() },
    args: InventoryHomeRoute = InventoryHomeRoute(),
) : ViewModel() {
    // Every filter setter below goes through this holder; the view model only reads its flows and
    // keeps no copy of the filter values.
    private val filters = InventoryListFilters(savedState)

    val query: StateFlow<String> = filters.query
    // Null means no record is selected; select and clearSelection write the same key this flow
    // reads.
    val selectedId: StateFlow<Long?> = savedState.getStateFlow(KEY_SELECTED, null)
    val aiState: StateFlow<AiAccountState> = ai.state

    // 필터 값을 (검색어, 기간, 분류)와 (보기, 월, 날짜) 두 묶음으로 조합한 뒤 ListInputs로 합친다.
    private val inputs: Flow<ListInputs> =
        combine(
            combine(filters.query, filters.period, filters.category) { query, period, category ->
                Triple(query, period, category)
            },
            combine(filters.view, filters.month, filters.day) { view, month, day ->
                Triple(view, month, day)
            },
        ) { filter, calendar ->
            ListInputs(filter.first, filter.second, filter.third, calendar.first, calendar.second, calendar.third)
        }

    // 목록 상태 계산은 Default 디스패처에서 수행한다.
    val state: StateFlow<InventoryListUiState> =
        combine(repository.observeRecords(), inputs) { records, f ->
            buildListState(records, f.query, f.period, f.category, f.view, f.month, f.day, clock())
        }
            .flowOn(Dispatchers.Default)
            .catch { emit(InventoryListUiState(loading = false, error = "기록을 불러오지 못했어요. 앱을 다시 열어 주세요.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), InventoryListUiState())

    // Example: items A (qty 2, newest), B (qty 0) and C (qty 1, oldest) give itemCount 3,
    // emptyCount 1 and names [A, C]. On an error it still reports loaded, with default counts.
    val stock: StateFlow<StockSummary> =
        repository.observeStock()
            .map { items ->
                StockSummary(
                    loaded = true,
                    itemCount = items.size,
                    emptyCount = items.count { it.quantity <= 0.0 },
                    // 최근 갱신순 상위 3개 품목 이름이며, 소진(qty<=0) 항목은 제외한다.
                    names = items.filter { it.quantity > 0.0 }.sortedByDescending { it.updatedAt }.take(3).map { it.name },
                )
            }
            .catch { emit(StockSummary(loaded = true)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StockSummary())

    // applyRouteArgs returns a record id only when the route names one; a null result leaves the
    // selection as it was.
    init {
        // 진입 인자로 필터를 초기화하고 대상 기록이 있으면 선택한 뒤, 고아 스캔 파일을 정리한다.
        filters.applyRouteArgs(args, clock())?.let { select(it) }
        viewModelScope.launch { repository.cleanupOrphanScans() }
    }

    fun onQueryChange(value: String) = filters.setQuery(value)

    fun onPeriodChange(value: PeriodFilter) = filters.setPeriod(value)

    fun onCategoryChange(value: InventoryCategory?) = filters.setCategory(value)

    fun onViewChange(value: InventoryView) = filters.setView(value)

    fun onCalendarMonthChange(month: YearMonth) {
        filters.setMonth(month)
        // 월을 바꾸면 날짜 선택을 해제한다.
        filters.setDay(null)
    }

    // Moving the month to the clicked day's month keeps calendarMonth and selectedDay in the same
    // month, even when the clicked day lies outside the month shown.
    fun onCalendarDayClick(date: LocalDate) {
        filters.setDay(date)
        filters.setMonth(YearMonth.from(date))
    }

    // The selection is written to the SavedStateHandle, so it is restored with the rest of the
    // saved state and emitted through selectedId.
    fun select(id: Long) = savedState.set(KEY_SELECTED, id)

    fun clearSelection() = savedState.set(KEY_SELECTED, null)

    private companion object {
        const val KEY_SELECTED = "inventory_selected_record"
    }
}

/**
 * The whole list screen, folded into one immutable snapshot. A pure function
 * of its inputs, so a unit test can pin it.
 */
internal fun buildListState(
    records: List<InventoryRecord>,
    query: String,
    period: PeriodFilter,
    category: InventoryCategory?,
    view: InventoryView,
    month: YearMonth?,
    day: LocalDate?,
    today: LocalDate,
    zone: ZoneId = ZoneId.systemDefault(),
): InventoryListUiState {
    val thisMonth = YearMonth.from(today)

    // This narrows by category only, with no period or query, so the this-month and last-month
    // totals below ignore the search text and the period filter.
    val inCategory = if (category == null) records else records.filter { it.category == category }

    // Period and query apply to every category; the category narrows afterwards.
    val inPeriod = InventoryStats.filter(records, period, query, today, zone)
    // inPeriod is kept unnarrowed so that categoryCounts and allCount show how many records each
    // category chip would give under the current period and query.
    val filtered = if (category == null) inPeriod else inPeriod.filter { it.category == category }

    // The explicit month wins, then the month of the selected day, then the month of today.
    val displayMonth = month ?: day?.let { YearMonth.from(it) } ?: thisMonth

    // The calendar side applies the query and category but never the period filter, so a day can
    // appear on the calendar while the period filter hides it from the list.
    val searchedAll = inCategory.filter { InventoryStats.matches(it, query) }

    val mapped = InventoryStats.byDay(searchedAll, displayMonth, zone)
    // A record without totalAmount adds 0 to the sum. categories follow enum order with each
    // category listed once, so three records in two categories give count 3 and two entries.
    val calendar: Map<LocalDate, CalendarDay> = mapped.mapValues { (d, recs) ->
        CalendarDay(
            date = d,
            count = recs.size,
            totalAmount = recs.sumOf { r -> r.totalAmount ?: 0L },
            categories = InventoryCategory.entries.filter { c -> recs.any { it.category == c } },
        )
    }

    val activeDay = CalendarSelection.day(
        explicit = day,
        month = displayMonth,
        today = today,
        daysWithRecords = calendar.keys,
    )
    // Day records come from the same query-and-category set as the calendar, not from filtered, so
    // they match the calendar's days rather than the list.
    val dayRecords = InventoryStats.sortNewestFirst(
        searchedAll.filter { it.effectiveDate(zone) == activeDay },
        zone,
    )

    // totalCount counts every stored record, whatever filters are set.
    return InventoryListUiState(
        loading = false,
        totalCount = records.size,
        thisMonth = InventoryStats.monthTotals(inCategory, thisMonth, zone),
        lastMonth = InventoryStats.monthTotals(inCategory, thisMonth.minusMonths(1), zone),
        query = query,
        period = period,
        filtered = filtered,
        filteredTotals = InventoryStats.totals(filtered),
        sections = InventoryStats.groupByMonth(filtered, zone),
        today = today,
        category = category,
        categoryCounts = InventoryStats.categoryCounts(inPeriod),
        allCount = inPeriod.size,
        view = view,
        calendarMonth = displayMonth,
        calendarDays = calendar,
        calendarTotals = InventoryStats.monthTotals(searchedAll, displayMonth, zone),
        selectedDay = activeDay,
        dayRecords = dayRecords,
    )
}
