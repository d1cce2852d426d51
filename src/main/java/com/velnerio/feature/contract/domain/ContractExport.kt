/*
 * Turns contract records into export specs: spreadsheet sheets for Excel and block lists for PDF,
 * plus the matching file names. The cell helpers turn null or blank values into XCell.Empty, and
 * contractRow and memberRow build one row each in the same column order as contractColumns and
 * memberColumns. workbook and listPdf both sort the records with ContractRecord.newestFirst and
 * group them into members with MemberGrouping, then add totals. Every function is a pure mapping
 * of its inputs, so nothing has to be called in any particular order. Time zones are passed in, or
 * taken from their defaults.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.PdfBlock
import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.export.PdfTable
import com.velnerio.core.export.XCell
import com.velnerio.core.export.XColumn
import com.velnerio.core.export.XSheet
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.PaymentMethod
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 회원/계약서 데이터를 Excel·PDF 로 내보낼 시트/문서 명세로 바꾸는 순수 변환기.
 *
 * 금액은 숫자 셀(XCell.Num)에 포맷 코드(NumFormat.Won)를 같이 실어 보내므로
 * 파일을 열면 계산 가능한 셀이 됩니다.
 */
object ContractExport {

    /** 계약서 열 배치 (contractRow 와 합계 행이 같은 순서를 쓰도록) */
    private const val CONTRACT_AMOUNT_COLUMN = 6
    /**
     * Columns 7 onward hold one amount per PaymentMethod.entries, in enum order. The header labels
     * at 7 to 10 are fixed by position, so they must match the count and order of
     * PaymentMethod.entries, which contractRow and the totals row both walk.
     */
    private const val FIRST_METHOD_COLUMN = 7
    /**
     * Used in every file name, so file names carry only the date and no time.
     */
    private val fileStamp = DateTimeFormatter.ofPattern("yyyyMMdd")

    /**
     * These widths and labels must line up one-to-one with the list contractRow builds, and with
     * the index constants used by the totals row.
     */
    val contractColumns: List<XColumn> = listOf(
        XColumn("계약일", 12),
        XColumn("이름", 10),
        XColumn("연락처", 15),
        XColumn("가입경로", 16),
        XColumn("가입경로 기타", 18),
        XColumn("결제방식", 14),
        XColumn("금액(원)", 14),
        XColumn("카드 금액(원)", 14),
        XColumn("현금 금액(원)", 14),
        XColumn("이체 금액(원)", 14),
        XColumn("기타 금액(원)", 14),
        XColumn("특이사항", 36),
        XColumn("등록일시", 17),
        XColumn("수정일시", 17),
        XColumn("수정됨", 8),
        XColumn("AI 분석", 22),
    )

    /**
     * Indices 2 and 5 here are the columns workbook fills with totals. Reordering these columns
     * means updating memberTotalsRow too.
     */
    val memberColumns: List<XColumn> = listOf(
        XColumn("이름", 10),
        XColumn("연락처", 15),
        XColumn("계약 수", 9),
        XColumn("첫 계약일", 12),
        XColumn("최근 계약일", 12),
        XColumn("누적 금액(원)", 15),
    )

    /**
     * The default zone only for registeredText and metaLine. contractRow, workbook and
     * contractPairs default to ZoneId.systemDefault() instead.
     */
    val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")

    // ── 순수 셀 게터 (비어 있으면 Empty) ──

    private fun text(value: String?): XCell =
        if (value.isNullOrBlank()) XCell.Empty else XCell.Text(value)

    private fun date(value: LocalDate?): XCell =
        if (value == null) XCell.Empty else XCell.Date(value)

    /**
     * A null amount gives an empty cell, but zero gives a numeric 0 cell, so "no amount" and "0
     * won" stay distinct in the sheet.
     */
    private fun won(value: Long?): XCell =
        if (value == null) XCell.Empty else XCell.Num(value.toDouble(), NumFormat.Won)

    /** epoch ms → 주어진 시간대의 날짜·시각 문구 (0 이하 = 미기록 = 빈 문자열) */
    private fun epochText(millis: Long, zone: ZoneId): String {
        // A value of 0 or below means the time was never recorded. Returning "" lets text() turn
        // it into an empty cell and lets contractPairs show "-".
        if (millis <= 0L) return ""
        // The epoch instant is moved into the given zone before formatting, so the same record can
        // show a different clock time under another zone.
        val local = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone)
        return KoreanFormat.dateTime(local)
    }

    /**
     * Only a non-blank aiProvider counts as AI-read. Null and whitespace both give "직접 입력".
     */
    fun aiText(r: ContractRecord): String =
        if (!r.aiProvider.isNullOrBlank()) "AI로 읽음" else "직접 입력"

    /** 등록 시각이 있으면 "{시각} 등록", 없으면 null */
    fun registeredText(r: ContractRecord, zone: ZoneId = SEOUL): String? =
        epochText(r.createdAt, zone).takeIf { it.isNotEmpty() }?.let { "$it 등록" }

    /** PDF metaLine: "{분석 방식} · {등록 시각} 등록" (등록 시각 없으면 분석만) */
    fun metaLine(r: ContractRecord, zone: ZoneId = SEOUL): String =
        listOfNotNull(aiText(r), registeredText(r, zone)).joinToString(" · ")

    /** 계약서 한 장의 셀 한 줄 — contractColumns 와 1:1 */
    fun contractRow(
        r: ContractRecord,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<XCell> =
        listOf(
            date(r.contractDate),
            text(r.name),
            text(PhoneInput.display(r.phone)),
            text(r.joinRoutes.sortedBy { it.ordinal }.joinToString(", ") { it.label }),
            text(r.joinRouteOther),
            text(r.paymentMethodsText()),
            won(r.amount),
        ) +
            PaymentMethod.entries.map { method -> won(PaymentSplit.effective(r)[method]) } +
            listOf(
                text(r.notes),
                text(epochText(r.createdAt, zone)),
                text(epochText(r.updatedAt, zone)),
                text(if (r.edited) "예" else ""),
                text(aiText(r)),
            )

    /** 회원 한 명의 셀 한 줄 — memberColumns 와 1:1 */
    fun memberRow(m: Member): List<XCell> =
        listOf(
            text(m.name),
            text(PhoneInput.display(m.phone)),
            XCell.Num(m.contractCount.toDouble(), NumFormat.Integer),
            date(m.firstDate),
            date(m.latestDate),
            won(m.totalAmount),
        )

    /**
     * 전체 Excel 내보내기 — 시트 2장("계약 목록" + "회원 목록").
     * 합계 행: 계약 시트는 건수 + 금액/결제방식별 합계,
     * 회원 시트는 회원 수 + 계약 수 합 + 누적 금액 합.
     */
    fun workbook(
        contracts: List<ContractRecord>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<XSheet> {
        // Rows and the count in the totals row use this sorted list. The amount total below sums
        // the unsorted input, which holds the same records.
        val sorted = contracts.sortedWith(ContractRecord.newestFirst)
        val members = MemberGrouping.group(contracts)

        // Null amounts count as 0. For example, amounts 10000, null and 5000 give 15000.
        val totalAmount = contracts.sumOf { it.amount ?: 0L }
        // Builds one cell per contract column by index. Columns without a rule stay empty.
        val totalsRow = contractColumns.indices.map { c ->
            when {
                c == 0 -> XCell.Text("합계")
                c == 1 -> XCell.Text("${sorted.size}건")
                // Always written as a number, even when the total is 0.
                c == CONTRACT_AMOUNT_COLUMN -> XCell.Num(totalAmount.toDouble(), NumFormat.Won)
                // Maps each index in 7 until 7 + the number of methods back to its enum entry. For
                // example, index 8 maps to PaymentMethod.entries[1].
                c in FIRST_METHOD_COLUMN until FIRST_METHOD_COLUMN + PaymentMethod.entries.size -> {
                    val method = PaymentMethod.entries[c - FIRST_METHOD_COLUMN]
                    // A method missing from a record's effective split adds 0.
                    val sum = sorted.sumOf { PaymentSplit.effective(it)[method] ?: 0L }
                    // A method nobody used shows an empty cell instead of 0.
                    if (sum > 0) XCell.Num(sum.toDouble(), NumFormat.Won) else XCell.Empty
                }
                else -> XCell.Empty
            }
        }

        // Member totals reuse contract-level numbers instead of summing the member rows.
        val memberTotalsRow = memberColumns.indices.map { c ->
            when (c) {
                0 -> XCell.Text("합계")
                1 -> XCell.Text("${members.size}명")
                // The contract count here is the size of the whole sorted list.
                2 -> XCell.Num(sorted.size.toDouble(), NumFormat.Integer)
                // Reuses the contract amount total, in which null amounts count as 0.
                5 -> XCell.Num(totalAmount.toDouble(), NumFormat.Won)
                else -> XCell.Empty
            }
        }

        // A sheet with no rows gets a null totalsRow, so no "합계" row appears under an empty table.
        return listOf(
            XSheet(
                name = "계약 목록",
                columns = contractColumns,
                rows = sorted.map { contractRow(it, zone) },
                title = "회원 계약 목록 (${KoreanFormat.date(today)} 기준)",
                totalsRow = if (sorted.isEmpty()) null else totalsRow,
            ),
            XSheet(
                name = "회원 목록",
                columns = memberColumns,
                rows = members.map { memberRow(it) },
                title = "회원 목록 (${KoreanFormat.date(today)} 기준)",
                totalsRow = if (members.isEmpty()) null else memberTotalsRow,
            ),
        )
    }

    /** 선택 1매 내보내기 (시트명 "계약서", summary "회원 가입 계약서 - {이름}") */
    fun singleContractWorkbook(
        r: ContractRecord,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<XSheet> {
        // The fallback only changes the title. The name cell in the row still comes from text(),
        // which leaves a blank name empty.
        val nameLabel = r.name.ifBlank { "이름 없음" }
        return listOf(
            XSheet(
                name = "계약서",
                columns = contractColumns,
                rows = listOf(contractRow(r, zone)),
                title = "회원 가입 계약서 - $nameLabel",
            ),
        )
    }

    /**
     * 목록 PDF: subtitle "{날짜} 기준", keyValues = 회원 수/계약 수/
     * 이번 달 계약(건수·금액)/총 계약 금액 (+검색 조건 있으면), 계약 목록 표,
     * 그 아래 "회원 목록" 소제목 + 회원 표.
     */
    fun listPdf(
        contracts: List<ContractRecord>,
        today: LocalDate = LocalDate.now(),
        filterNote: String? = null,
    ): PdfDocumentSpec {
        val sorted = contracts.sortedWith(ContractRecord.newestFirst)
        val members = MemberGrouping.group(contracts)
        // Every figure in the key-value block and the table's total amount come from this
        // snapshot, not from the sorted list.
        val stats = ContractStats.snapshot(contracts, members, today)
        val blocks = mutableListOf<PdfBlock>()

        blocks += PdfBlock.KeyValues(
            buildList {
                add("회원 수" to "${stats.memberCount}명")
                add("계약 수" to "${stats.contractCount}건")
                add(
                    "이번 달 계약" to
                        "${stats.monthContractCount}건 · ${KoreanFormat.won(stats.monthAmount)}",
                )
                add("총 계약 금액" to KoreanFormat.won(stats.totalAmount))
                // The filter note row is added only when a non-blank note is given. The same check
                // picks the empty-table message below.
                if (!filterNote.isNullOrBlank()) add("검색 조건" to filterNote)
            },
        )

        blocks += PdfBlock.Heading("계약 목록")
        // With no contracts, a short paragraph replaces the table, so the PDF never shows an empty
        // grid or a totals row.
        if (sorted.isEmpty()) {
            blocks += PdfBlock.Paragraph(
                if (!filterNote.isNullOrBlank()) "검색 조건에 맞는 계약이 없어요."
                else "등록된 계약서가 없어요.",
            )
        } else {
            // The PDF table shows 6 of the spreadsheet's columns. Index 5 (amount) is
            // right-aligned. Blank text shows as "-", while the date and amount go through
            // KoreanFormat as they are.
            blocks += PdfBlock.Table(
                PdfTable(
                    headers = listOf("계약일", "이름", "연락처", "가입경로", "결제방식", "금액"),
                    rows = sorted.map { r ->
                        listOf(
                            KoreanFormat.date(r.contractDate),
                            r.name.ifBlank { "-" },
                            PhoneInput.display(r.phone).ifBlank { "-" },
                            r.joinRoutesText().ifBlank { "-" },
                            r.paymentMethodsText().ifBlank { "-" },
                            KoreanFormat.won(r.amount),
                        )
                    },
                    weights = listOf(1.15f, 0.9f, 1.35f, 1.5f, 1.1f, 1.2f),
                    alignRight = setOf(5),
                    totals = listOf(
                        "합계", "${sorted.size}건", "", "", "",
                        KoreanFormat.won(stats.totalAmount),
                    ),
                ),
            )
        }

        // The member section, heading included, is left out when grouping yields no members.
        if (members.isNotEmpty()) {
            blocks += PdfBlock.Heading("회원 목록")
            blocks += PdfBlock.Table(
                PdfTable(
                    headers = listOf("이름", "연락처", "계약 수", "최근 계약일", "누적 금액"),
                    rows = members.map { m ->
                        listOf(
                            m.name.ifBlank { "-" },
                            PhoneInput.display(m.phone).ifBlank { "-" },
                            "${m.contractCount}건",
                            KoreanFormat.date(m.latestDate),
                            KoreanFormat.won(m.totalAmount),
                        )
                    },
                    weights = listOf(1.0f, 1.4f, 0.8f, 1.2f, 1.3f),
                    alignRight = setOf(2, 4),
                ),
            )
        }

        return PdfDocumentSpec(
            title = "회원 계약 목록",
            subtitle = "${KoreanFormat.dateLong(today)} 기준",
            blocks = blocks,
        )
    }

    /** 결제방식별 금액 문구 (방식 순서대로, 쉼표 구분; 금액 없으면 방식 이름만) */
    fun paymentText(r: ContractRecord): String {
        // The split is computed once and looked up per method. Methods come from r.paymentMethods
        // sorted by enum ordinal, so the output order does not depend on the order they were
        // stored in.
        val split = PaymentSplit.effective(r)
        return r.paymentMethods.sortedBy { it.ordinal }.joinToString(", ") { method ->
            val amount = split[method]
            // A method with no split amount prints only its label. An amount of 0 still prints.
            if (amount != null) "${method.label} ${KoreanFormat.won(amount)}" else method.label
        }
    }

    /** 한 매 PDF 의 키-값 행 */
    fun contractPairs(
        r: ContractRecord,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Pair<String, String>> =
        listOf(
            "이름" to r.name.ifBlank { "-" },
            "연락처" to PhoneInput.display(r.phone).ifBlank { "-" },
            "가입경로" to r.joinRoutesText().ifBlank { "-" },
            "결제방식" to paymentText(r).ifBlank { "-" },
            "금액" to KoreanFormat.won(r.amount),
            "계약일" to (r.contractDate?.let { KoreanFormat.dateLong(it) } ?: "-"),
            "특이사항" to r.notes.ifBlank { "-" },
            "등록일시" to epochText(r.createdAt, zone).ifBlank { "-" },
            "분석" to aiText(r) + if (r.edited) " · 수정됨" else "",
        )

    /**
     * 한 매 PDF: 키-값 + 선택적 스캔 이미지(폭 600).
     * 부제는 "{이름} · 계약일 {날짜}" 중 있는 것만, 둘 다 없으면 null.
     */
    fun contractPdf(
        r: ContractRecord,
        includeImage: Boolean,
        imageFile: File?,
    ): PdfDocumentSpec {
        // Key-value rows come first and the image comes last. contractPairs runs with its default
        // system zone.
        val blocks = mutableListOf<PdfBlock>()
        blocks += PdfBlock.KeyValues(contractPairs(r))
        // The image is added only when the caller asks for it and a file exists. If either is
        // missing, the heading is left out too.
        if (includeImage && imageFile != null) {
            blocks += PdfBlock.Heading("스캔 이미지")
            blocks += PdfBlock.Image(imageFile, "계약서 스캔", 600f)
        }
        // A blank name becomes null so that listOfNotNull drops it instead of leaving a stray " ·
        // ".
        val who = r.name.takeIf { it.isNotBlank() }
        // With both parts present the subtitle is "name · 계약일 date". With only one, there is no
        // separator. With neither, ifBlank returns null.
        val subtitle = listOfNotNull(
            who,
            r.contractDate?.let { "계약일 ${KoreanFormat.date(it)}" },
        ).joinToString(" · ").ifBlank { null }
        return PdfDocumentSpec(
            title = "회원 가입 계약서",
            subtitle = subtitle,
            blocks = blocks,
        )
    }

    // ── 파일명 ──

    /** 파일명에 쓸 수 없는 문자와 공백을 "_" 로 바꾸고 최대 30자로 자른다 */
    private fun safe(part: String?): String =
        part.orEmpty().replace(Regex("""[\\/:*?"<>|\s]+"""), "_").trim('_').take(30)

    /** 전체 내보내기: "회원계약목록_yyyyMMdd.{확장자}" */
    fun listFileName(
        extension: String,
        today: LocalDate = LocalDate.now(),
    ): String = "회원계약목록_${today.format(fileStamp)}.$extension"

    /** 선택 1매: "계약서_{이름}_yyyyMMdd.{확장자}" */
    fun contractFileName(r: ContractRecord, extension: String): String {
        // The name is cleaned by safe(). If nothing is left, for example a name made only of
        // spaces or slashes, "회원" is used.
        val who = safe(r.name).ifBlank { "회원" }
        // Uses the contract date when present, otherwise falls back to the record's
        // effectiveDate(), so the file name always has a date.
        val date = (r.contractDate ?: r.effectiveDate()).format(fileStamp)
        return "계약서_${who}_$date.$extension"
    }

    /** 스캔 이미지 표시 이름: "계약서_{이름}_yyyyMMdd" */
    fun scanDisplayName(r: ContractRecord): String {
        // Builds the same name parts as contractFileName but with no extension, so a scan and its
        // export share one base name.
        val who = safe(r.name).ifBlank { "회원" }
        val date = (r.contractDate ?: r.effectiveDate()).format(fileStamp)
        return "계약서_${who}_$date"
    }
}
