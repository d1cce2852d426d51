package com.velnerio.feature.inventory.model

import com.velnerio.core.common.KoreanFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * 재고/구매 기록 집계 — 순수 로직.
 *
 * [PeriodFilter]·검색어·카테고리로 기록을 거르고, 기간·월·일별 건수/금액을 낸다.
 * ⚠️ 총 금액은 **명시적 [InventoryRecord.totalAmount]만 단순 합계**한다.
 *    수량은 곱하지 않는다. 총액이 비어 있는 기록은 [InventoryTotals.missingAmountCount]로 센다.
 */
object InventoryStats {

    /**
     * 기록을 **최신순**(기준 날짜 desc, 동률이면 생성 시각 desc, 그다음 id desc)으로 정렬.
     */
    fun sortNewestFirst(records: List<InventoryRecord>, zone: ZoneId = ZoneId.systemDefault()): List<InventoryRecord> =
        records.sortedWith(
            compareByDescending<InventoryRecord> { it.effectiveDate(zone).toEpochDay() }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id }
        )

    /** 건수 + 총액 합계. 명시적 totalAmount만 더하고, null은 [InventoryTotals.missingAmountCount]로. */
    fun totals(records: List<InventoryRecord>): InventoryTotals {
        var amount = 0L
        var missing = 0
        for (r in records) {
            // A null total is counted as missing, not added as zero. An empty list gives count 0
            // and amount 0.
            if (r.totalAmount != null) amount += r.totalAmount else missing += 1
        }
        return InventoryTotals(count = records.size, totalAmount = amount, missingAmountCount = missing)
    }

    /** 기록의 기준 날짜(effectiveDate)가 기간 안인지. 기간 범위가 없으면 항상 true. */
    fun inPeriod(
        record: InventoryRecord,
        period: PeriodFilter,
        today: LocalDate,
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        val range = period.range(today) ?: return true   // 범위 없음 → 전체 기간
        return range.contains(record.effectiveDate(zone))
    }

    /**
     * 검색어 매칭. 앞뒤 공백을 trim하고, 비교 양쪽을 [searchKey]로 소문자화·**모든 공백 제거**해
     * 띄어 적은 검색어와 붙여 적은 이름이 서로 매칭되게 한다.
     * "숫자만" 판정은 trim한 원문으로 한다(숫자·','·'원'·공백만으로 이뤄지고 숫자가 하나 이상).
     * 매칭 필드:
     *  - 상품 줄(itemsText) — 단, 검색어가 "숫자만"일 때는 제외
     *  - 각 상품명
     *  - 메모
     *  - (검색어가 "숫자만"일 때만) 명시적 totalAmount 값에 검색어에서 추출한 숫자가 포함
     *  - 날짜([KoreanFormat.date] 표기)
     */
    fun matches(record: InventoryRecord, query: String): Boolean {
        val q = query.trim()
        // A blank or whitespace-only query keeps every record.
        if (q.isEmpty()) return true
        val key = searchKey(q)
        // 금액 필드는 "숫자(및 금액 표기/구분자)만으로 이뤄진 질의"일 때만 쓴다(공백 제거 *전* 원문으로 판정).
        val amountQuery = q.filter { it.isDigit() }   // 숫자만 추출("120,000"→"120000")
        // The amount-only check runs on the trimmed raw query, so "120,000원" counts as
        // amount-only, while "a1" or "1.5" does not.
        val amountOnly = amountQuery.isNotEmpty() &&
            q.all { it.isDigit() || it == ',' || it == '원' || it.isWhitespace() }
        // Amount-only queries skip itemsText so that quantities or prices in item lines don't
        // match. Item names and memo are still searched.
        if (!amountOnly) {
            if (searchKey(record.itemsText).contains(key)) return true
        }
        for (item in record.items) if (searchKey(item.name).contains(key)) return true
        if (searchKey(record.memo).contains(key)) return true
        // This is a substring match on digits, so the query "120,000" (digits "120000") also
        // matches a total of 1120000.
        if (amountOnly && record.totalAmount != null &&
            record.totalAmount.toString().contains(amountQuery)
        ) return true
        // The date is compared against the trimmed raw query, not the space-stripped key, so
        // spacing in the query must match the formatted date. Records with no date never match
        // here.
        record.date?.let { if (KoreanFormat.date(it).contains(q)) return true }
        return false
    }

    /** 검색 정규화 키 — 소문자 + **모든 공백 제거**. */
    fun searchKey(text: String): String = text.lowercase().filterNot { it.isWhitespace() }

    /**
     * 카테고리(null이면 전체)·기간·검색어를 모두 통과한 기록만 남겨 최신순으로 돌려준다.
     */
    fun filter(
        records: List<InventoryRecord>,
        period: PeriodFilter,
        query: String,
        today: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
        category: InventoryCategory? = null
    ): List<InventoryRecord> {
        val kept = records.filter { r ->
            (category == null || r.category == category) &&
                inPeriod(r, period, today, zone) && matches(r, query)
        }
        return sortNewestFirst(kept, zone)
    }

    /** 카테고리별 건수 — 모든 카테고리를 0으로 시작해 기록마다 해당 카테고리를 센다. */
    fun categoryCounts(records: List<InventoryRecord>): Map<InventoryCategory, Int> {
        val counts = linkedMapOf<InventoryCategory, Int>()
        InventoryCategory.entries.forEach { counts[it] = 0 }
        // getValue cannot fail because every category was seeded with 0 above. Keys stay in enum
        // order, and categories with zero records are included.
        records.forEach { r -> counts[r.category] = (counts.getValue(r.category)) + 1 }
        return counts
    }

    /**
     * 달력 셀 매핑 — 해당 [month]의 기록을 날짜별로 묶는다. 키 = 기준 날짜(effectiveDate),
     * 각 값은 그 날의 기록(최신순).
     */
    fun byDay(
        records: List<InventoryRecord>,
        month: YearMonth,
        zone: ZoneId = ZoneId.systemDefault()
    ): Map<LocalDate, List<InventoryRecord>> {
        val scoped = records.filter { YearMonth.from(it.effectiveDate(zone)) == month }
        return sortNewestFirst(scoped, zone).groupBy { it.effectiveDate(zone) }
    }

    /**
     * 기록을 월별로 묶는다 — 최신 월이 위, 각 월 안은 최신순.
     * 각 섹션에 그 달의 합계(건수/총액)를 붙인다.
     */
    fun groupByMonth(records: List<InventoryRecord>, zone: ZoneId = ZoneId.systemDefault()): List<MonthSection> {
        // groupBy keeps first-seen order, so each month's list stays newest-first. The sort
        // afterwards only orders the months.
        val grouped = sortNewestFirst(records, zone).groupBy { YearMonth.from(it.effectiveDate(zone)) }
        return grouped.map { (month, list) -> MonthSection(month, list, totals(list)) }
            .sortedByDescending { it.month }
    }

    /** 특정 월의 합계 — 그 달 기록 전부 기준, 검색과 무관. */
    fun monthTotals(records: List<InventoryRecord>, month: YearMonth, zone: ZoneId = ZoneId.systemDefault()): InventoryTotals =
        totals(records.filter { YearMonth.from(it.effectiveDate(zone)) == month })

    /** 홈 카드 한 줄 요약 — 기록 없으면 안내, 있으면 "이번 달 N건 · 총액". */
    fun homeSummary(totalCount: Int, thisMonth: InventoryTotals): String = when {
        // This branch checks the all-time count. A month with no records but earlier history shows
        // "0건" with a zero amount.
        totalCount <= 0 -> "아직 기록이 없어요"
        else -> "이번 달 ${thisMonth.count}건 · ${KoreanFormat.won(thisMonth.totalAmount)}"
    }
}
