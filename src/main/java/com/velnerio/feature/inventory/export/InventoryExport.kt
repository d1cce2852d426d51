package com.velnerio.feature.inventory.export

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.export.ExportFormat
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.PdfBlock
import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.export.PdfTable
import com.velnerio.core.export.XCell
import com.velnerio.core.export.XColumn
import com.velnerio.core.export.XSheet
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryStats
import com.velnerio.feature.inventory.model.ItemsText
import java.io.File
import java.text.Collator
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * 재고 입고 내역을 XLSX 시트와 PDF 문서 스펙으로 내보낸다.
 *
 * `InventoryRecord` 한 건 = 입고 기록 한 건(여러 품목이 들어 있음)이라 원시 데이터가 비정규화돼 있다.
 * 그래서 내보낼 때 두 가지 뷰로 풀어낸다:
 *
 *  - [overviewRows] : 입고 건별 요약(날짜·카테고리·합계·품목 수). 한 행 = 입고 한 건.
 *  - [itemDetailRows] : 건 × 품목(전개 행). 한 행 = 한 줄의 품목.
 *
 * 모든 표는 [chronological] 순서(오래된 것 먼저)로 나열한다.
 */
object InventoryExport {

    /** 날짜가 없는 행에 붙는 표시 문자열. */
    const val NO_DATE = "날짜 미확인"

    /**
     * 스캔 이미지를 붙이는 **최근 입고 건수 상한**. 넘기면 사용자에게 기간을 나눠 내보내라고 안내한다.
     */
    const val MAX_PDF_SCANS = 120

    /**
     * 내보내기용 시간순 정렬(오래된 것 먼저) — 모든 표의 기본 순서.
     */
    fun chronological(
        records: List<InventoryRecord>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<InventoryRecord> =
        InventoryStats.sortNewestFirst(records, zone).reversed()

    /* ----- 데이터 변환 ----- */

    /**
     * 요약 표의 한 행.
     * - [totalAmount] : 결제 금액. 읽지 못했으면 null.
     * - [summary] : `itemsText`를 한 줄로 펼친 것.
     * - [itemCount] : 품목 줄 수.
     */
    data class OverviewRow(
        val date: LocalDate?,
        val category: InventoryCategory,
        val totalAmount: Long?,
        val summary: String,
        val itemCount: Int,
    )

    /** 건 × 품목 상세 표의 한 행(전개 행) — 품목 한 줄씩. */
    data class ItemDetailRow(
        val date: LocalDate?,
        val category: InventoryCategory,
        val name: String,
        val quantity: Double?,
        val unit: String,
    )

    /** "품목별 합계" 시트의 한 행 — 기간 내 같은 (카테고리·이름·단위) 품목을 모은 것. */
    data class ItemTotalRow(
        val category: InventoryCategory,
        val name: String,
        val totalQuantity: Double?,
        val unit: String,
        /** 이 품목이 등장한 입고 기록 건수. */
        val receiptCount: Int,
    )

    /** 카테고리별 합계 시트의 한 행. */
    data class CategoryTotalRow(
        val category: InventoryCategory,
        val recordCount: Int,
        /** 결제 금액을 읽은 기록만의 합(미확인은 [missingAmountCount]로 따로). */
        val totalAmount: Long,
        val missingAmountCount: Int,
        val itemCount: Int,
    )

    /**
     * 입고 건별 요약 행을 [chronological] 순서로 만든다. [OverviewRow.summary]는
     * `ItemsText.singleLine`으로 `itemsText`를 한 줄로 펼친 것이다.
     */
    fun overviewRows(
        records: List<InventoryRecord>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<OverviewRow> =
        chronological(records, zone).map { r ->
            OverviewRow(
                date = r.date,
                category = r.category,
                totalAmount = r.totalAmount,
                summary = ItemsText.singleLine(r.itemsText),
                itemCount = r.itemCount,
            )
        }

    /** 건별 품목줄을 날짜순으로 전개한다(품목이 하나인 건도 한 행). 이름이 빈 품목은 제외. */
    fun itemDetailRows(
        records: List<InventoryRecord>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<ItemDetailRow> =
        chronological(records, zone).flatMap { r ->
            r.items.filter { it.name.isNotBlank() }.map { item ->
                ItemDetailRow(
                    date = r.date,
                    category = r.category,
                    name = ItemsText.cleanName(item.name),
                    quantity = item.quantity,
                    unit = unitOf(item.quantity, item.unit),
                )
            }
        }

    /**
     * "품목별 합계" 시트용 — 기간 내 같은 (카테고리·이름·단위) 품목을 합산한 집계.
     *
     * 이름은 대소문자·공백을 무시하고, 단위는 대소문자를 무시해 묶는다. 수량은 있는 것만 더하고,
     * 수량이 하나도 없는 품목의 총수량은 null.
     */
    fun itemTotals(records: List<InventoryRecord>): List<ItemTotalRow> {
        data class Acc(
            val category: InventoryCategory,
            val name: String,
            val unit: String,
            var quantity: Double?, // null = 아직 수량 정보 없음
            val recordIds: MutableSet<Int>,
        )

        // Insertion order is kept so that ties after sorting fall back to first-seen order.
        val groups = LinkedHashMap<String, Acc>()
        records.forEachIndexed { recordIndex, r ->
            r.items.filter { it.name.isNotBlank() }.forEach { item ->
                val name = ItemsText.cleanName(item.name)
                // The unit in the key comes from unitOf, which takes a different path when
                // quantity is null. Whether a line has a quantity can therefore decide which group
                // it joins.
                val unit = unitOf(item.quantity, item.unit)
                // Grouping key: enum name, then the name lowercased with plain spaces removed,
                // then the unit lowercased. "Milk 1L"/"ml" and "milk1l"/"ML" share one group. The
                // row keeps the spelling of whichever line was seen first.
                val key = "${r.category.name}|${name.lowercase().replace(" ", "")}|${unit.lowercase()}"
                val acc = groups.getOrPut(key) { Acc(r.category, name, unit, null, mutableSetOf()) }
                // Only present quantities are added. 2.0, null and 1.5 give 3.5. A group whose
                // lines all lack quantities keeps null, so it shows as blank rather than 0.
                item.quantity?.let { acc.quantity = (acc.quantity ?: 0.0) + it }
                // The count keys on the record's position in the input list, not on any record id.
                // Two equal records passed twice therefore count as two receipts.
                acc.recordIds.add(recordIndex) // 같은 기록 안의 중복 품목줄은 입고 횟수에 한 번만 센다
            }
        }
        // 카테고리 선언 순 → 가나다(이름, Collator) → 단위.
        val korean = Collator.getInstance(Locale.KOREAN)
        // Final order comes only from this sort, so input order and zone do not matter here. The
        // sort is stable, so rows that compare equal keep first-seen order. The unit tiebreak is a
        // plain case-sensitive String compare.
        return groups.values
            .map { ItemTotalRow(it.category, it.name, it.quantity, it.unit, it.recordIds.size) }
            .sortedWith(
                Comparator { a, b ->
                    val cat = a.category.ordinal.compareTo(b.category.ordinal)
                    if (cat != 0) {
                        cat
                    } else {
                        // Collator gives Korean dictionary order. Plain String compare would order
                        // by UTF-16 code units instead.
                        val name = korean.compare(a.name, b.name)
                        if (name != 0) name else a.unit.compareTo(b.unit)
                    }
                },
            )
    }

    /** "카테고리별 합계" 시트용 — 카테고리 선언 순, 기록이 없는 카테고리도 한 행. */
    fun categoryTotals(records: List<InventoryRecord>): List<CategoryTotalRow> =
        InventoryCategory.entries.map { category ->
            val rows = records.filter { it.category == category }
            // Amounts sum only where read, and unread ones are counted in missingAmountCount. A
            // category with no records gives zeros everywhere.
            CategoryTotalRow(
                category = category,
                recordCount = rows.size,
                totalAmount = rows.sumOf { it.totalAmount ?: 0L },
                missingAmountCount = rows.count { it.totalAmount == null },
                itemCount = rows.sumOf { it.itemCount },
            )
        }

    /**
     * 수량이 있으면 `ItemsText.unitOrDefault`로 기본 단위를 채우고, 수량이 없는 품목은 단위를 다듬기만 한다.
     */
    private fun unitOf(quantity: Double?, unit: String): String =
        if (quantity == null) unit.trim() else ItemsText.unitOrDefault(unit)

    /* ----- XLSX ----- */

    /**
     * 재고 전체를 4시트 워크북으로 구성한다:
     * ① 입고 내역(건별 요약) ② 카테고리별 합계 ③ 품목 상세 ④ 품목별 합계.
     * 합계 행은 ①②에만 붙는다.
     *
     * 순수 함수 — 시계를 직접 읽지 않는다.
     */
    fun xlsxSheets(
        records: List<InventoryRecord>,
        periodLabel: String,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<XSheet> {
        val overview = overviewRows(records, zone)
        val detail = itemDetailRows(records, zone)
        val totals = itemTotals(records)
        // Unread amounts count as 0, so this sum equals the sum of the visible amount cells.
        val amountSum = overview.sumOf { it.totalAmount ?: 0L }
        val quantityTitle = "재고 입고 내역 · $periodLabel"

        // ① 입고 내역 — 날짜는 Excel 날짜, 금액·품목 수는 숫자 셀.
        val sheet = XSheet(
            "입고 내역",
            listOf(
                XColumn("날짜", 13),
                XColumn("카테고리", 11),
                XColumn("총 금액(원)", 15),
                XColumn("품목 요약", 56),
                XColumn("품목 수", 9),
            ),
            overview.map { row ->
                buildList<XCell> {
                    add(dateCell(row.date))
                    add(XCell.Text(row.category.label))
                    // 금액을 못 읽은 건은 빈칸 — 0원으로 채우지 않는다.
                    add(row.totalAmount?.let { XCell.Num(it.toDouble(), NumFormat.Integer) } ?: XCell.Empty)
                    add(XCell.Text(row.summary))
                    add(XCell.Num(row.itemCount.toDouble(), NumFormat.Integer))
                }
            },
            quantityTitle,
            buildList<XCell> {
                // The total row must line up with the five columns above: label, empty category,
                // amount, empty summary, item count.
                add(XCell.Text("합계 ${overview.size}건"))
                add(XCell.Empty)
                add(XCell.Num(amountSum.toDouble(), NumFormat.Integer))
                add(XCell.Empty) // 품목 요약 — 텍스트 합계 없음
                add(XCell.Num(overview.sumOf { it.itemCount }.toDouble(), NumFormat.Integer))
            },
        )

        // ② 카테고리별 합계 — 요약용 집계.
        val categoryRows = categoryTotals(records)
        val categorySheet = XSheet(
            "카테고리별 합계",
            listOf(
                XColumn("카테고리", 12),
                XColumn("건수", 8),
                XColumn("총 금액(원)", 15),
                XColumn("금액 미확인", 11),
                XColumn("품목 수", 9),
            ),
            categoryRows.map { row ->
                listOf(
                    XCell.Text(row.category.label),
                    XCell.Num(row.recordCount.toDouble(), NumFormat.Integer),
                    XCell.Num(row.totalAmount.toDouble(), NumFormat.Integer),
                    XCell.Num(row.missingAmountCount.toDouble(), NumFormat.Integer),
                    XCell.Num(row.itemCount.toDouble(), NumFormat.Integer),
                )
            },
            "카테고리별 합계 · $periodLabel",
            listOf(
                XCell.Text("합계"),
                XCell.Num(categoryRows.sumOf { it.recordCount }.toDouble(), NumFormat.Integer),
                XCell.Num(categoryRows.sumOf { it.totalAmount }.toDouble(), NumFormat.Integer),
                XCell.Num(categoryRows.sumOf { it.missingAmountCount }.toDouble(), NumFormat.Integer),
                XCell.Num(categoryRows.sumOf { it.itemCount }.toDouble(), NumFormat.Integer),
            ),
        )

        // ③ 품목 상세 시트 — 날짜순 전개 행, 합계 행 없음.
        val detailSheet = XSheet(
            "품목 상세",
            listOf(
                XColumn("날짜", 13),
                XColumn("카테고리", 11),
                XColumn("품목", 32),
                XColumn("수량", 10),
                XColumn("단위", 8),
            ),
            detail.map { row ->
                listOf(
                    dateCell(row.date),
                    XCell.Text(row.category.label),
                    XCell.Text(row.name),
                    row.quantity?.let { XCell.Num(it, NumFormat.General) } ?: XCell.Empty,
                    row.unit.takeIf { it.isNotEmpty() }?.let { XCell.Text(it) } ?: XCell.Empty,
                )
            },
            "품목 상세 · $periodLabel",
        )

        // ④ 품목별 합계 시트 — 기간 내 같은 (카테고리·이름·단위) 집계.
        val totalsSheet = XSheet(
            "품목별 합계",
            listOf(
                XColumn("카테고리", 11),
                XColumn("품목", 32),
                XColumn("총 수량", 11),
                XColumn("단위", 8),
                XColumn("입고 횟수", 10),
            ),
            totals.map { t ->
                listOf(
                    XCell.Text(t.category.label),
                    XCell.Text(t.name),
                    t.totalQuantity?.let { XCell.Num(it, NumFormat.General) } ?: XCell.Empty,
                    t.unit.takeIf { it.isNotEmpty() }?.let { XCell.Text(it) } ?: XCell.Empty,
                    XCell.Num(t.receiptCount.toDouble(), NumFormat.Integer),
                )
            },
            "품목별 합계 · $periodLabel",
        )

        // List order sets the sheet order in the workbook: overview, category totals, detail, item
        // totals.
        return listOf(sheet, categorySheet, detailSheet, totalsSheet)
    }

    /* ----- PDF ----- */

    /**
     * 재고 전체를 문서 스펙으로 구성한다 — 시트와 **같은 데이터 변환 경로**([overviewRows] 등)를
     * 공유해 XLSX/PDF가 같은 숫자를 보도록 한다.
     *
     * 스캔 이미지는 [includeImages]가 켜졌을 때만, 최근 **[MAX_PDF_SCANS]건 이내**만 붙인다.
     * 이미지 파일은 주입된 [imageFile] 조회로 찾는다.
     */
    fun pdfSpec(
        records: List<InventoryRecord>,
        periodLabel: String,
        includeImages: Boolean,
        generatedOn: LocalDate,
        imageFile: (String) -> File? = ::scanFileForExport,
        zone: ZoneId = ZoneId.systemDefault(),
    ): PdfDocumentSpec {
        val overview = overviewRows(records, zone)
        val totals = itemTotals(records)
        val amountSum = overview.sumOf { it.totalAmount ?: 0L }
        // A nonzero count adds a line so readers know the total leaves those records out.
        val unreadCount = overview.count { it.totalAmount == null }

        val blocks = mutableListOf<PdfBlock>()
        blocks += PdfBlock.KeyValues(
            buildList {
                add("기간" to periodLabel)
                add("입고 건수" to "${overview.size}건")
                add("총 금액" to KoreanFormat.won(amountSum))
                if (unreadCount > 0) add("금액 미확인" to "${unreadCount}건")
                add("품목 종류" to "${totals.size}종")
                // Unlike the XLSX category sheet, the PDF lists only categories that have records.
                categoryTotals(records).filter { it.recordCount > 0 }.forEach { c ->
                    add(c.category.label to "${c.recordCount}건 · ${KoreanFormat.won(c.totalAmount)}")
                }
                add("작성일" to KoreanFormat.date(generatedOn))
            },
        )

        // 입고 내역(건별 요약).
        blocks += PdfBlock.Heading("입고 내역")
        // An empty period gets a sentence instead of a table with only headers and a zero total.
        if (overview.isEmpty()) {
            blocks += PdfBlock.Paragraph("이 기간에는 입고 기록이 없어요.")
        } else {
            blocks += PdfBlock.Table(
                PdfTable(
                    listOf("날짜", "카테고리", "총 금액", "품목"),
                    overview.map { row ->
                        listOf(
                            row.date?.let { KoreanFormat.date(it) } ?: NO_DATE,
                            row.category.label,
                            KoreanFormat.won(row.totalAmount),
                            row.summary.ifBlank { "-" },
                        )
                    },
                    listOf(1.15f, 0.9f, 1.2f, 3.0f), // 품목 요약에 폭을 넉넉히
                    setOf(2),
                    listOf("합계 ${overview.size}건", "", KoreanFormat.won(amountSum), ""),
                ),
            )
        }

        // 품목별 합계.
        if (totals.isNotEmpty()) {
            blocks += PdfBlock.Heading("품목별 합계")
            blocks += PdfBlock.Table(
                PdfTable(
                    listOf("카테고리", "품목", "총 수량", "단위", "입고 횟수"),
                    totals.map { t ->
                        listOf(
                            t.category.label,
                            t.name,
                            t.totalQuantity?.let(KoreanFormat::quantity) ?: "-",
                            t.unit.ifEmpty { "-" },
                            "${t.receiptCount}회",
                        )
                    },
                    listOf(1.0f, 3.0f, 1.1f, 0.8f, 1.0f),
                    setOf(2, 4),
                ),
            )
        }

        // 스캔 이미지 — 상한 안쪽으로, 입고 1건 = 1페이지(하단 캡션: 날짜·카테고리·금액·품목).
        if (includeImages) {
            // Records whose scan can't be found are dropped before the cap, so MAX_PDF_SCANS
            // counts only records that actually have images.
            val allWithImages = chronological(records, zone)
                .mapNotNull { r -> imageFile(r.imagePath)?.let { file -> r to file } }
            // The list is oldest first, so takeLast keeps the newest. With 150 images the 30
            // oldest are left out, and the note reads 120 of 150.
            val withImages = allWithImages.takeLast(MAX_PDF_SCANS) // 최근 MAX_PDF_SCANS건만
            // The note appears only when something was cut, and it comes before the image pages.
            if (withImages.size < allWithImages.size) {
                blocks += PdfBlock.Paragraph(
                    "스캔 이미지는 최근 ${withImages.size}건만 붙였어요 " +
                        "(전체 ${allWithImages.size}건). 나머지는 기간을 나눠서 내보내 주세요.",
                )
            }
            withImages.forEach { (record, file) ->
                blocks += PdfBlock.PageBreak
                blocks += PdfBlock.Image(file, imageCaption(record), 640f)
            }
        }

        return PdfDocumentSpec(
            "재고 입고 내역",
            periodLabel,
            blocks,
        )
    }

    /** PDF 스캔 이미지의 캡션 한 줄 — 날짜·카테고리·금액·품목(한 줄 축약). */
    fun imageCaption(record: InventoryRecord): String {
        val date = record.date?.let { KoreanFormat.date(it) } ?: NO_DATE
        // itemsText is cut at 60 characters. A blank result is replaced so the caption never ends
        // in an empty field.
        val itemsLine = ItemsText.short(record.itemsText, 60).ifBlank { "품목 없음" }
        return listOf(date, record.category.label, KoreanFormat.won(record.totalAmount), itemsLine)
            .joinToString(" · ")
    }

    /* ----- 파일명 ----- */

    /** 재고 내보내기 파일명 — `재고입고내역_<기간 태그>.<확장자>`. */
    fun fileName(periodTag: String, format: ExportFormat): String =
        "재고입고내역_$periodTag.${format.extension}"

    /* ----- 내부 ----- */

    /** 날짜 셀. 날짜가 없으면 [NO_DATE] 텍스트. */
    private fun dateCell(date: LocalDate?): XCell =
        if (date != null) XCell.Date(date) else XCell.Text(NO_DATE)

    /**
     * 내보낼 스캔 파일을 고른다 — 정리본([ScanStorage.cleanFileOf])이 있고 비어 있지 않으면 그것을,
     * 아니면 원본을. 둘 다 쓸 수 없거나 경로가 비었으면 null.
     */
    fun scanFileForExport(path: String): File? {
        // A blank path never reaches File, so no lookup runs against an empty name.
        if (path.isBlank()) return null
        val file = File(path)
        val clean = ScanStorage.cleanFileOf(file)
        return when {
            // The cleaned file wins only when it is non-empty. A zero-length cleaned file falls
            // back to the original.
            clean.isFile && clean.length() > 0L -> clean
            file.isFile && file.length() > 0L -> file
            else -> null
        }
    }

    /**
     * 날짜순으로 스캔 파일이 있는 기록 중 최근 [MAX_PDF_SCANS]건에 대해 [cleanCopy]로 사본을 만들어
     * `imagePath → 파일` 맵을 돌려준다. 사본이 실패하거나 비어 있으면 [existing]으로 찾은 파일을 쓴다.
     * 취소는 그대로 전파한다.
     */
    suspend fun prepareScanFiles(
        records: List<InventoryRecord>,
        cleanCopy: suspend (String) -> File?,
        existing: (String) -> File? = ::scanFileForExport,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<String, File> {
        // Selection mirrors pdfSpec: chronological order, scans that exist, newest MAX_PDF_SCANS.
        // With the same lookup, both pick the same records.
        val paths = chronological(records, zone)
            .mapNotNull { r -> r.imagePath.takeIf { existing(it) != null } }
            .takeLast(MAX_PDF_SCANS)
        val files = LinkedHashMap<String, File>()
        for (path in paths) {
            // Several records may share one imagePath. It is copied once, so the map can hold
            // fewer than MAX_PDF_SCANS entries even when the cap was reached.
            if (files.containsKey(path)) continue
            val copied = try {
                cleanCopy(path)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // A copy must be a non-empty file to be used. Otherwise the existing lookup runs
            // again. If that now returns null too, the path is left out of the map.
            val file = copied?.takeIf { it.isFile && it.length() > 0L } ?: existing(path)
            if (file != null) files[path] = file
        }
        return files
    }
}
