/*
 * Builds a fixed ledger and stock adjustments for evaluating the assistant, with today pinned so
 * that period filters give the same answers on every run. assistant() wires InventoryAssistant to
 * a store from store(), which seeds an in-memory store with records() and STOCK_ADJUST. Both the
 * assistant and the store read their clock from TODAY at 16:00 in ZONE, so they agree on the
 * current moment.
 */
package com.velnerio.feature.inventory.assistant

import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.StockText
import java.time.LocalDate
import java.time.ZoneId

/**
 * 비서 평가용 고정 장부. 날짜는 2026-11-12 로 박아 "오늘" 기준 기간 필터가 시계에 물리지 않게 한다.
 */
object InventoryAssistantEval {

    /** 평가용 앱의 오늘. */
    val TODAY: LocalDate = LocalDate.of(2026, 11, 12)

    /** 품목 키별 재고 조정값. */
    internal val STOCK_ADJUST: Map<String, Double> = mapOf(
        StockText.key("카스 500ml") to 20.0,
        StockText.key("소주 360ml") to 8.0,
        StockText.key("떡볶이 1인분") to 5.0,
        StockText.key("콜라 355ml") to 0.0,
    )

    /**
     * Each call builds a fresh store, so records added or undone in one evaluation run do not
     * carry into the next. now is 16:00 on TODAY, which is later than every seeded createdAt,
     * since those fall at 15:00 on dates no later than TODAY.
     */
    fun assistant(): FeatureAssistant =
        InventoryAssistant(
            store = store(),
            today = { TODAY },
            // 프로세스 시계가 아니라 이 값이 사용자 시계.
            now = { TODAY.atTime(16, 0).atZone(ZONE).toInstant().toEpochMilli() },
        )

    /** 고정 장부와 재고 조정값을 든 메모리 저장소. */
    internal fun store(): InMemoryAssistantStore =
        InMemoryAssistantStore(
            initial = records(),
            now = { TODAY.atTime(16, 0).atZone(ZONE).toInstant().toEpochMilli() },
            zone = ZONE,
            stockAdjust = STOCK_ADJUST,
        )

    /**
     * Every epoch-millisecond value in this object is converted in this zone, so createdAt,
     * updatedAt and now all sit on the same wall clock.
     */
    private val ZONE: ZoneId = ZoneId.of("Asia/Seoul")

    /**
     * Builds one ledger entry with no image path. cost becomes totalAmount, and createdAt and
     * updatedAt both get 15:00 on the entry date in ZONE, so every seeded entry has matching
     * creation and update times.
     */
    private fun record(
        id: Long,
        date: LocalDate,
        cost: Long,
        items: String,
        category: InventoryCategory,
        memo: String = "",
    ): InventoryRecord = InventoryRecord(
        id = id,
        date = date,
        totalAmount = cost,
        itemsText = items,
        category = category,
        memo = memo,
        imagePath = "",
        createdAt = date.atTime(15, 0).atZone(ZONE).toInstant().toEpochMilli(),
        updatedAt = date.atTime(15, 0).atZone(ZONE).toInstant().toEpochMilli(),
    )

    /** 식자재·주류·커피·기타 카테고리에 걸친 장부. 이 위에서 비서가 답한다. */
    internal fun records(): List<InventoryRecord> = listOf(
        record(9_001, LocalDate.of(2026, 10, 15), 36_000,
            "생수 2L 6개, 콜라 1.5L 6개", InventoryCategory.FOOD),
        record(9_002, LocalDate.of(2026, 10, 28), 24_000, "떡볶이 1인분 4개", InventoryCategory.FOOD),
        record(9_010, LocalDate.of(2026, 10, 28), 45_000, "카스 500ml 24캔", InventoryCategory.LIQUOR),
        record(9_003, LocalDate.of(2026, 11, 3), 54_000,
            "떡볶이 1인분 3개, 김치만두 2개, 어묵 5개", InventoryCategory.FOOD),
        record(9_007, LocalDate.of(2026, 11, 3), 52_000, "원두 2kg 1봉, 바닐라시럽 1L 2병", InventoryCategory.COFFEE),
        record(9_004, LocalDate.of(2026, 11, 5), 32_000,
            "떡볶이 1인분 2개, 순대 1인분 3개", InventoryCategory.FOOD),
        record(9_008, LocalDate.of(2026, 11, 5), 62_000, "소주 360ml 20병, 카스 500ml 12캔", InventoryCategory.LIQUOR),
        record(9_005, LocalDate.of(2026, 11, 10), 28_800, "콜라 355ml 24캔, 사이다 355ml 12캔", InventoryCategory.FOOD),
        record(9_009, LocalDate.of(2026, 11, 10), 36_000, "콜드브루 원액 1L 3병", InventoryCategory.COFFEE),
        record(9_006, LocalDate.of(2026, 11, 11), 61_500, "골프공 PRO V1 2박스, 골프장갑 L 5개",
            InventoryCategory.OTHER, memo = "다음 주 추가 주문"),
    )
}
