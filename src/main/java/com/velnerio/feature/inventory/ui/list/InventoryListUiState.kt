/*
 * Holds one immutable snapshot of what the inventory list screen shows: loading and error flags,
 * overall and per-category counts, month totals, the keyword and period filter with the records
 * and totals they select, month sections, and calendar data for one month and a chosen day.
 */
package com.velnerio.feature.inventory.ui.list

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryTotals
import com.velnerio.feature.inventory.model.MonthSection
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate
import java.time.YearMonth

/**
 * Defaults describe a loading state with no data, and today and calendarMonth come from the system
 * clock when the default is used. countOf returns allCount for a null category; a category absent
 * from categoryCounts counts as 0.
 */
data class InventoryListUiState(
    val loading: Boolean = true,
    val error: String? = null,
    /** 全量總筆數 */
    val totalCount: Int = 0,
    /** 本月/上月統計 */
    val thisMonth: InventoryTotals = InventoryTotals.EMPTY,
    val lastMonth: InventoryTotals = InventoryTotals.EMPTY,
    /** 關鍵字與時間篩選 */
    val query: String = "",
    val period: PeriodFilter = PeriodFilter.All,
    /** 篩選後的結果 */
    val filtered: List<InventoryRecord> = emptyList(),
    val filteredTotals: InventoryTotals = InventoryTotals.EMPTY,
    /** 月份區塊 */
    val sections: List<MonthSection> = emptyList(),
    val today: LocalDate = LocalDate.now(),
    /** 目前類別 tab（null=全部） */
    val category: InventoryCategory? = null,
    /** 各類別筆數 */
    val categoryCounts: Map<InventoryCategory, Int> = emptyMap(),
    /** 全部總數 */
    val allCount: Int = 0,
    val view: InventoryView = InventoryView.LIST,
    val calendarMonth: YearMonth = YearMonth.now(),
    /** 每日匯總 */
    val calendarDays: Map<LocalDate, CalendarDay> = emptyMap(),
    val calendarTotals: InventoryTotals = InventoryTotals.EMPTY,
    val selectedDay: LocalDate? = null,
    val dayRecords: List<InventoryRecord> = emptyList(),
) {
    /** 取得某類別筆數（null=全部） */
    fun countOf(category: InventoryCategory?): Int =
        if (category == null) allCount else (categoryCounts[category] ?: 0)
}
