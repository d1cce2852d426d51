package com.velnerio.feature.migration

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.server.CountAmount
import com.velnerio.core.server.PhoneSummary
import kotlin.math.floor

object MigrationCompare {
    /**
     * The entry order here sets the order of category rows in rows(). A code missing from this map
     * is shown as the raw code.
     */
    private val CATEGORY_LABELS = mapOf("COFFEE" to "별빛카페", "FOOD" to "누리식당", "LIQUOR" to "술", "OTHER" to "기타")
    private val METHOD_LABELS = mapOf("CARD" to "카드", "CASH" to "현금", "TRANSFER" to "이체", "OTHER" to "기타")
    private val TOTAL_LABELS = mapOf(
        "members" to ("회원" to "명"),
        "contracts" to ("계약" to "건"),
        "contractAmount" to ("계약 금액" to "원"),
        "inventoryRecords" to ("재고 기록" to "건"),
        "inventoryAmount" to ("재고 기록 금액" to "원"),
        "photos" to ("사진" to "장"),
        "stockRows" to ("재고 현황 품목" to "줄"),
    )

    /** 폰·서버 합계를 나란히 둔 비교 행. 분류·결제별 세부 행이 뒤에 붙고, 어긋난 행이 위로 오게 정렬된다. */
    fun rows(
        phone: PhoneSummary,
        server: PhoneSummary,
        serverOnly: Int = 0,
    ): List<CompareRow> {
        // 서버에만 있는 재고 줄을 뺀 서버 쪽 줄 수로 비교한다.
        val serverStockRows = (server.stockRows - serverOnly).coerceAtLeast(0L)
        // Totals are listed first, then categories, then payment methods. The final sort by same
        // is stable, so this order holds within the mismatched rows and within the matching rows.
        val out = mutableListOf(
            CompareRow("회원", count(phone.members, "명"), count(server.members, "명")),
            CompareRow("계약", count(phone.contracts, "건"), count(server.contracts, "건")),
            CompareRow("계약 금액", won(phone.contractAmount), won(server.contractAmount)),
            CompareRow("재고 기록", count(phone.inventoryRecords, "건"), count(server.inventoryRecords, "건")),
            CompareRow("재고 기록 금액", won(phone.inventoryAmount), won(server.inventoryAmount)),
            CompareRow("사진", count(phone.photos, "장"), count(server.photos, "장")),
            CompareRow("재고 현황 품목", count(phone.stockRows, "줄"), count(serverStockRows, "줄")),
        )
        // Known keys sort in CATEGORY_LABELS order, and unknown keys get 99 so they come after
        // them. sortedBy is stable, so unknown keys keep set order, phone keys first. The key
        // union also keeps a key found on both sides from appearing twice.
        val catKeys = (phone.byCategory.keys + server.byCategory.keys).sortedBy { CATEGORY_LABELS.keys.indexOf(it).let { i -> if (i < 0) 99 else i } }
        for (k in catKeys) {
            val label = CATEGORY_LABELS[k] ?: k
            // A category present on only one side is compared against an empty CountAmount(), so
            // it still gets a row.
            val p = phone.byCategory[k] ?: CountAmount()
            val s = server.byCategory[k] ?: CountAmount()
            out += CompareRow("$label 기록", count(p.count, "건"), count(s.count, "건"))
            out += CompareRow("$label 금액", won(p.amount), won(s.amount))
        }
        val methKeys = (phone.byPaymentMethod.keys + server.byPaymentMethod.keys).sortedBy { METHOD_LABELS.keys.indexOf(it).let { i -> if (i < 0) 99 else i } }
        for (k in methKeys) {
            val label = METHOD_LABELS[k] ?: k
            val p = phone.byPaymentMethod[k] ?: CountAmount()
            val s = server.byPaymentMethod[k] ?: CountAmount()
            out += CompareRow("$label 결제 계약", count(p.count, "건"), count(s.count, "건"))
            out += CompareRow("$label 결제 금액", won(p.amount), won(s.amount))
        }
        // 안 맞는 행을 위로 — 한눈에 보이게.
        return out.sortedBy { if (it.same) 1 else 0 }
    }

    /**
     * 재고 현황 품목별 수량 비교 행.
     *
     * 품목마다 폰의 수량과 서버의 수량을 나란히 두어, 어느 품목이 어떻게 어긋났는지 보이게 한다.
     *
     * @param diffs 가져오기 시뮬레이션 결과. 이 중 what 이 "stock"인 것만 뽑아 행으로 만든다.
     * @return 화면에 그릴 재고 현황 비교 행들.
     */
    fun stockDiffs(diffs: List<ImportDiff>): List<StockDiffRow> =
        diffs
            .filter { it.what == "stock" } // 재고 현황 항목만 골라낸다.
            .map { d ->
                val unit = d.unit ?: ""
                val category = d.category?.let { CATEGORY_LABELS[it] ?: it }
                // "분류 · 품목명" 형태의 라벨. 없는 조각은 빼고 ' · '로 잇는다.
                val label = listOfNotNull(category, d.name).joinToString(" · ")
                fun q(v: Double?) = v?.let { "${quantity(it)}$unit" } ?: "없음" // 한쪽에만 있으면 '없음'.
                StockDiffRow(label, q(d.phoneValue), q(d.serverValue))
            }

    /**
     * 가져오기 시뮬레이션이 낸 어긋남 목록을 화면용 [CompareRow] 목록으로 바꾼다.
     *
     * 숫자 항목(회원·계약 건수 등)과 결제 수단·분류별 항목을 한국어 라벨로 옮긴다.
     *
     * @param diffs 가져오기 시뮬레이션 결과.
     * @param alreadyShown 비교 표에 이미 나오고 있는 줄들. 여기서 한 번 더 나오는 줄은 빼서
     *   같은 내용이 두 번 보이지 않게 한다.
     * @return 중복을 걸러 낸 비교 행들.
     */
    fun diffRows(
        diffs: List<ImportDiff>,
        alreadyShown: List<CompareRow> = emptyList(),
    ): List<CompareRow> {
        fun num(v: Double?, unit: String): String = if (v == null) {
            "없음"
        } else if (unit == "원") {
            // toLong() drops any fraction, e.g. 1234.9 becomes 1234원.
            won(v.toLong())
        } else {
            // %,d groups digits, e.g. 12345 with "건" gives "12,345건".
            String.format("%,d%s", v.toLong(), unit)
        }

        /** 결제 수단이나 분류별 항목 한 칸을 만든다. 분류명을 한국어로 바꾸고, 계약인지 금액인지에 따라 단위를 붙인다. */
        fun group(d: ImportDiff, code: String?, labels: Map<String, String>, suffix: String, amountSuffix: String): CompareRow {
            // A null code shows as "분류 없음", and an unlabelled code shows as is.
            val key = code?.let { labels[it] ?: it } ?: "분류 없음"
            // 금액 견주기면 금액 단위로, 아니면 '건'으로 표시한다.
            val unit = if (d.field == "amount") "원" else "건"
            return CompareRow(
                key + (if (d.field == "amount") amountSuffix else suffix),
                num(d.phoneValue, unit),
                num(d.serverValue, unit),
            )
        }

        // Unknown what values become null and are dropped. Rows equal to one in alreadyShown are
        // removed before distinct merges repeats.
        return diffs.mapNotNull { d ->
            when (d.what) {
                // 결제 수단별 묶음.
                "byPaymentMethod" -> group(d, d.method ?: d.key, METHOD_LABELS, " 결제 계약", " 결제 금액")
                // 분류별 묶음도 같은 방식.
                "byCategory" -> group(d, d.category ?: d.key, CATEGORY_LABELS, " 기록", " 금액")
                // 나머지(회원 수 등)는 항목 이름을 한국어 라벨로 바꿔 한 줄로 만든다. 모르는 항목은 뺀다.
                else -> TOTAL_LABELS[d.what]?.let { (label, unit) ->
                    CompareRow(label, num(d.phoneValue, unit), num(d.serverValue, unit))
                }
            }
        }
            // 비교 표에 이미 있는 줄은 뺀다. 그 다음 같은 줄은 하나로 합친다
            .filter { it !in alreadyShown }
            .distinct()
    }

    /**
     * 서버에만 있는 재고 줄 수만큼만 어긋난 "stockRows" 차이를 목록에서 뺀다.
     */
    fun withoutServerOnly(diffs: List<ImportDiff>, serverOnly: Int): List<ImportDiff> {
        // Zero or a negative serverOnly leaves the list unchanged.
        if (serverOnly <= 0) return diffs
        return diffs.filterNot { d ->
            val p = d.phoneValue
            val s = d.serverValue
            // A row is dropped only when the gap is exactly serverOnly, e.g. phone 10, server 13,
            // serverOnly 3. Any other gap still shows.
            d.what == "stockRows" &&
                p != null &&
                s != null &&
                p == s - serverOnly
        }
    }

    /**
     * 서버에만 있는 재고 자료를 읽을 줄로 만든다 — 분류, 품목, 수량만 남긴다.
     */
    fun serverOnlyRows(serverOnly: ServerOnly): List<ServerOnlyLine> =
        serverOnly.rows.map { r ->
            val category = r.category?.let { CATEGORY_LABELS[it] ?: it }
            // With neither category nor name, the empty join falls back to the placeholder.
            val label = listOfNotNull(category, r.name)
                .joinToString(" · ")
                .ifBlank { "이름 없는 품목" }
            // A line without a quantity gets an empty string.
            val quantity = r.quantityValue?.let { "${quantity(it)}${r.unit ?: ""}" } ?: ""
            ServerOnlyLine(label, quantity)
        }

    /**
     * 안내문 — 연결할 곳을 찾지 못한 입고 기록과, 서버에 이미 있어 넣지 않은 재고 현황 품목을 알린다.
     */
    fun notes(diffs: List<ImportDiff>): List<String> = diffs.mapNotNull { d ->
        val category = d.category?.let { CATEGORY_LABELS[it] ?: it }
        // When name is null, nameKey is shown instead.
        val name = d.name ?: d.nameKey
        val label = listOfNotNull(category, name).joinToString(" · ")
        val unit = d.unit ?: ""
        when (d.what) {
            // 연결할 곳을 찾지 못한 입고 기록.
            "link_orphan" -> {
                // A missing quantity leaves only the unit after the label.
                val q = d.quantityValue?.let { quantity(it) }.orEmpty()
                "연결할 곳을 찾지 못한 입고 기록이 있어요: $label $q$unit"
            }
            // 서버에 같은 품목이 이미 있어 폰의 재고 현황을 넣지 않았음을 알린다.
            "stock_exists" ->
                "서버에 같은 품목이 이미 있어서 폰의 재고 현황은 넣지 않았어요: $label ($unit)"
            else -> null
        }
    }

    private fun count(v: Long, unit: String) = String.format("%,d%s", v, unit)

    private fun won(v: Long) = KoreanFormat.won(v)

    /**
     * Whole values drop ".0", e.g. 3.0 gives "3" and 2.5 stays "2.5". Infinity equals its own
     * floor, so it is excluded to skip toLong().
     */
    private fun quantity(v: Double): String =
        if (v == floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()

    /**
     * Both checks must pass: every row matches and no diffs remain.
     */
    fun allSame(rows: List<CompareRow>, diffs: List<ImportDiff>): Boolean =
        rows.all { it.same } && diffs.isEmpty()
}
