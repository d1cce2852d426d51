/*
 * Packs a list of sheets into a zip stream as the parts of an .xlsx package, each part built as
 * one XML string in memory. The write path names the sheets, emits the fixed parts (content types,
 * relationships, workbook, styles), then one worksheet per sheet. The same 1-based sheet index
 * ties together the worksheet path, its relationship id rIdN and its content-type override, so all
 * of these must stay in step. Cell style numbers are positions in the cellXfs list of STYLES, so
 * the STYLE_ constants and that list must change together.
 */
package com.velnerio.core.export

import java.io.OutputStream
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes [XSheet]s as a plain Office Open XML workbook (.xlsx): inline strings, one style table,
 * an optional title row, a header band (frozen when asked), column widths and a bold totals row.
 * [out] is finished but not closed; the caller owns it.
 */
object XlsxWriter {

    /**
     * An empty list still produces every fixed part, just with no worksheet entries.
     */
    fun write(out: OutputStream, sheets: List<XSheet>) {
        val names = sheetNames(sheets)
        val zip = ZipOutputStream(NonClosingOutputStream(out))
        fun entry(path: String, xml: String) {
            zip.putNextEntry(ZipEntry(path))
            zip.write(xml.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
        entry("[Content_Types].xml", contentTypes(sheets.size))
        entry("_rels/.rels", ROOT_RELS)
        entry("xl/workbook.xml", workbook(names))
        entry("xl/_rels/workbook.xml.rels", workbookRels(sheets.size))
        entry("xl/styles.xml", STYLES)
        sheets.forEachIndexed { i, sheet -> entry("xl/worksheets/sheet${i + 1}.xml", sheetXml(sheet)) }
        // finish writes the zip central directory without closing the stream; flush pushes the
        // buffered bytes on to out.
        zip.finish()
        zip.flush()
    }

    private fun sheetXml(sheet: XSheet): String = buildString {
        // A blank title counts as none, so the header row is row 1 without a title and row 2 with
        // one.
        val titleRows = if (sheet.title.isNullOrBlank()) 0 else 1
        val headerRow = titleRows + 1
        append(XML_HEAD)
        append("<worksheet xmlns=\"$MAIN_NS\" xmlns:r=\"$REL_NS\">")
        if (sheet.freezeHeader) {
            append("<sheetViews><sheetView workbookViewId=\"0\">")
            // With a title the pane splits below row 2 and scrolling starts at A3; without one it
            // splits below row 1 with A2 on top.
            append("<pane ySplit=\"$headerRow\" topLeftCell=\"A${headerRow + 1}\" activePane=\"bottomLeft\" state=\"frozen\"/>")
            append("</sheetView></sheetViews>")
        }
        if (sheet.columns.isNotEmpty()) {
            append("<cols>")
            // Widths below 1 are raised to 1; only columns that have a header entry get a width.
            sheet.columns.forEachIndexed { i, c ->
                append("<col min=\"${i + 1}\" max=\"${i + 1}\" width=\"${c.widthChars.coerceAtLeast(1)}\" customWidth=\"1\"/>")
            }
            append("</cols>")
        }
        append("<sheetData>")
        // Row numbers are 1-based and grow by one per written row: title, header, body rows, then
        // totals.
        var r = 0
        if (titleRows == 1) {
            r++
            append("<row r=\"$r\">")
            // The title sits in A1 and is later merged across every header column.
            append(textCell(ref(0, r), sheet.title.orEmpty(), STYLE_TITLE))
            append("</row>")
        }
        r++
        append("<row r=\"$r\">")
        sheet.columns.forEachIndexed { i, c -> append(textCell(ref(i, r), c.header, STYLE_HEADER)) }
        append("</row>")
        for (row in sheet.rows) {
            r++
            append("<row r=\"$r\">")
            // Each body row writes as many cells as it holds, whether more or fewer than the
            // columns.
            row.forEachIndexed { i, cell -> append(cell(ref(i, r), cell, totals = false)) }
            append("</row>")
        }
        sheet.totalsRow?.let { totals ->
            r++
            append("<row r=\"$r\">")
            totals.forEachIndexed { i, cell -> append(cell(ref(i, r), cell, totals = true)) }
            append("</row>")
        }
        append("</sheetData>")
        // The merge spans A1 to the last header column, e.g. three columns give A1:C1; with a
        // single column there is nothing to merge.
        if (titleRows == 1 && sheet.columns.size > 1) {
            append("<mergeCells count=\"1\"><mergeCell ref=\"A1:${ref(sheet.columns.size - 1, 1)}\"/></mergeCells>")
        }
        append("</worksheet>")
    }

    private fun cell(ref: String, cell: XCell, totals: Boolean): String {
        // Totals styles are the body styles plus 6, e.g. Integer 5 becomes 11, which is xf(3, 1,
        // 3, 1): the same format in bold on the totals fill.
        val shift = if (totals) TOTALS_SHIFT else 0
        return when (cell) {
            is XCell.Text -> textCell(ref, cell.value, STYLE_TEXT + shift)
            is XCell.Num -> {
                val style = when (cell.format) {
                    NumFormat.General -> STYLE_GENERAL
                    NumFormat.Integer -> STYLE_INTEGER
                    NumFormat.Won -> STYLE_WON
                    NumFormat.Decimal -> STYLE_DECIMAL
                } + shift
                // NaN and infinities have no numeric form in the sheet, so they become a styled
                // cell without a value.
                if (cell.value.isFinite()) "<c r=\"$ref\" s=\"$style\"><v>${number(cell.value)}</v></c>"
                else "<c r=\"$ref\" s=\"$style\"/>"
            }
            is XCell.Date -> {
                // Dates are stored as day counts from 1899-12-30, e.g. 1900-03-01 gives 61, shown
                // through the yyyy-mm-dd style.
                val serial = ChronoUnit.DAYS.between(EPOCH, cell.value)
                "<c r=\"$ref\" s=\"${STYLE_DATE + shift}\"><v>$serial</v></c>"
            }
            // Empty cells still carry a style so the grid border and the totals fill show on them.
            XCell.Empty -> "<c r=\"$ref\" s=\"${STYLE_TEXT + shift}\"/>"
        }
    }

    /**
     * Inline strings need no shared-strings part; xml:space="preserve" keeps leading and trailing
     * spaces.
     */
    private fun textCell(ref: String, text: String, style: Int): String =
        "<c r=\"$ref\" s=\"$style\" t=\"inlineStr\"><is><t xml:space=\"preserve\">${escape(text)}</t></is></c>"

    /**
     * Whole values below 1e15 print without a fraction, so 3.0 becomes "3"; anything else uses
     * Double.toString.
     */
    private fun number(v: Double): String =
        if (v == Math.rint(v) && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()

    /** Column index (0-based) and row number to an A1 reference. */
    private fun ref(col: Int, row: Int): String {
        // Bijective base 26: index 25 gives "Z", index 27 gives n = 28, first 'B' then 'A', so
        // "AB".
        var n = col + 1
        val letters = StringBuilder()
        while (n > 0) {
            val m = (n - 1) % 26
            letters.insert(0, 'A' + m)
            n = (n - 1) / 26
        }
        return "$letters$row"
    }

    /**
     * Escaping both quotes and angle brackets lets the result go into element text and
     * double-quoted attributes.
     */
    private fun escape(text: String): String = buildString(text.length) {
        for (ch in text) {
            when {
                ch == '&' -> append("&amp;")
                ch == '<' -> append("&lt;")
                ch == '>' -> append("&gt;")
                ch == '"' -> append("&quot;")
                // XML 1.0 has no place for other control characters.
                ch < ' ' && ch != '\t' && ch != '\n' && ch != '\r' -> Unit
                else -> append(ch)
            }
        }
    }

    /** Names a spreadsheet accepts: no []:*?/\, at most 31 characters, unique, not blank. */
    private fun sheetNames(sheets: List<XSheet>): List<String> {
        // Names are compared in lower case, so "Sales" and "sales" count as a clash.
        val used = HashSet<String>()
        return sheets.mapIndexed { i, s ->
            val base = s.name.replace(Regex("""[\[\]:*?/\\]"""), " ").trim().take(31).ifBlank { "Sheet${i + 1}" }
            var name = base
            var n = 2
            // A clash retries with " (2)", " (3)" and so on, cutting the base so the result stays
            // within 31 characters, e.g. a 31-character base keeps 27 characters plus " (2)".
            while (!used.add(name.lowercase())) {
                val suffix = " ($n)"
                name = base.take(31 - suffix.length) + suffix
                n++
            }
            name
        }
    }

    private fun workbook(names: List<String>): String = buildString {
        append(XML_HEAD)
        append("<workbook xmlns=\"$MAIN_NS\" xmlns:r=\"$REL_NS\"><sheets>")
        // sheetId and r:id follow list order, matching the rIdN entries written by workbookRels.
        names.forEachIndexed { i, n -> append("<sheet name=\"${escape(n)}\" sheetId=\"${i + 1}\" r:id=\"rId${i + 1}\"/>") }
        append("</sheets></workbook>")
    }

    private fun workbookRels(count: Int): String = buildString {
        append(XML_HEAD)
        append("<Relationships xmlns=\"$PKG_REL_NS\">")
        for (i in 1..count) {
            append("<Relationship Id=\"rId$i\" Type=\"$REL_NS/worksheet\" Target=\"worksheets/sheet$i.xml\"/>")
        }
        // The styles relationship takes the first id after the sheets, e.g. rId4 for three sheets.
        append("<Relationship Id=\"rId${count + 1}\" Type=\"$REL_NS/styles\" Target=\"styles.xml\"/>")
        append("</Relationships>")
    }

    private fun contentTypes(count: Int): String = buildString {
        append(XML_HEAD)
        append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
        append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
        append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>")
        append("<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>")
        append("<Override PartName=\"/xl/styles.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml\"/>")
        for (i in 1..count) {
            append("<Override PartName=\"/xl/worksheets/sheet$i.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>")
        }
        append("</Types>")
    }

    /**
     * Day zero of the date serials written by cell.
     */
    private val EPOCH: LocalDate = LocalDate.of(1899, 12, 30)

    private const val XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
    private const val MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private const val REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private const val PKG_REL_NS = "http://schemas.openxmlformats.org/package/2006/relationships"

    private const val ROOT_RELS = XML_HEAD +
        "<Relationships xmlns=\"$PKG_REL_NS\">" +
        "<Relationship Id=\"rId1\" Type=\"$REL_NS/officeDocument\" Target=\"xl/workbook.xml\"/>" +
        "</Relationships>"

    // cellXfs indexes below; the totals copies sit TOTALS_SHIFT further on.
    private const val STYLE_TITLE = 1
    private const val STYLE_HEADER = 2
    private const val STYLE_TEXT = 3
    private const val STYLE_GENERAL = 4
    private const val STYLE_INTEGER = 5
    private const val STYLE_WON = 6
    private const val STYLE_DECIMAL = 7
    private const val STYLE_DATE = 8
    /**
     * Six body styles (3..8) followed by their totals copies (9..14) give the 15 entries in
     * cellXfs.
     */
    private const val TOTALS_SHIFT = 6

    /**
     * applyNumberFormat is set only for non-General formats; font, fill and border always apply.
     */
    private fun xf(numFmt: Int, font: Int, fill: Int, border: Int) =
        "<xf numFmtId=\"$numFmt\" fontId=\"$font\" fillId=\"$fill\" borderId=\"$border\" xfId=\"0\"" +
            (if (numFmt != 0) " applyNumberFormat=\"1\"" else "") +
            " applyFont=\"1\" applyFill=\"1\" applyBorder=\"1\"/>"

    /**
     * Fills 0 and 1 are the reserved none and gray125 entries, so header and totals fills are ids
     * 2 and 3. Custom formats start at id 164: 164 appends a 원 suffix to whole numbers with
     * separators and 165 is an ISO date; 3 and 4 are built-in number formats.
     */
    private val STYLES: String = XML_HEAD +
        "<styleSheet xmlns=\"$MAIN_NS\">" +
        "<numFmts count=\"2\"><numFmt numFmtId=\"164\" formatCode=\"#,##0&quot;원&quot;\"/>" +
        "<numFmt numFmtId=\"165\" formatCode=\"yyyy-mm-dd\"/></numFmts>" +
        "<fonts count=\"3\">" +
        "<font><sz val=\"11\"/><color rgb=\"${XlsxPalette.TEXT}\"/><name val=\"Calibri\"/></font>" +
        "<font><b/><sz val=\"11\"/><color rgb=\"${XlsxPalette.HEADER_TEXT}\"/><name val=\"Calibri\"/></font>" +
        "<font><b/><sz val=\"14\"/><color rgb=\"${XlsxPalette.TEXT}\"/><name val=\"Calibri\"/></font>" +
        "</fonts>" +
        "<fills count=\"4\"><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill>" +
        "<fill><patternFill patternType=\"solid\"><fgColor rgb=\"${XlsxPalette.HEADER_FILL}\"/><bgColor indexed=\"64\"/></patternFill></fill>" +
        "<fill><patternFill patternType=\"solid\"><fgColor rgb=\"${XlsxPalette.TOTALS_FILL}\"/><bgColor indexed=\"64\"/></patternFill></fill>" +
        "</fills>" +
        "<borders count=\"2\"><border><left/><right/><top/><bottom/><diagonal/></border>" +
        "<border>" + listOf("left", "right", "top", "bottom").joinToString("") {
            "<$it style=\"thin\"><color rgb=\"${XlsxPalette.GRID}\"/></$it>"
        } + "<diagonal/></border></borders>" +
        "<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>" +
        "<cellXfs count=\"15\">" +
        xf(0, 0, 0, 0) + xf(0, 2, 0, 0) + xf(0, 1, 2, 1) +
        // body: text, general, integer, won, decimal, date
        xf(0, 0, 0, 1) + xf(0, 0, 0, 1) + xf(3, 0, 0, 1) + xf(164, 0, 0, 1) + xf(4, 0, 0, 1) + xf(165, 0, 0, 1) +
        // totals: the same, bold on the totals band
        xf(0, 1, 3, 1) + xf(0, 1, 3, 1) + xf(3, 1, 3, 1) + xf(164, 1, 3, 1) + xf(4, 1, 3, 1) + xf(165, 1, 3, 1) +
        "</cellXfs>" +
        "<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>" +
        "</styleSheet>"
}
