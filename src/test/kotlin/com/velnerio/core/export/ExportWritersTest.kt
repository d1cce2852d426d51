package com.velnerio.core.export

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The XLSX writer, its file read back. */
@RunWith(RobolectricTestRunner::class)
class ExportWritersTest {

    @Test
    fun xlsxWorkbookReadsBack() {
        val sheet = XSheet(
            name = "재고/목록",
            columns = listOf(XColumn("품목", 20), XColumn("수량"), XColumn("금액"), XColumn("입고일")),
            rows = listOf(
                listOf(XCell.Text("카스 <500ml>"), XCell.Num(24.0, NumFormat.Integer), XCell.Num(36000.0, NumFormat.Won), XCell.Date(LocalDate.of(2026, 12, 1))),
                listOf(XCell.Text("생수"), XCell.Num(6.0, NumFormat.Integer), XCell.Num(4800.0, NumFormat.Won), XCell.Empty),
            ),
            title = "12월 재고",
            totalsRow = listOf(XCell.Text("합계"), XCell.Num(30.0, NumFormat.Integer), XCell.Num(40800.0, NumFormat.Won), XCell.Empty),
        )
        val out = ByteArrayOutputStream()
        XlsxWriter.write(out, listOf(sheet))

        val parts = HashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(out.toByteArray())).use { zip ->
            generateSequence { zip.nextEntry }.forEach { parts[it.name] = zip.readBytes() }
        }
        val xml = DocumentBuilderFactory.newInstance()
        fun doc(name: String) = xml.newDocumentBuilder().parse(ByteArrayInputStream(parts.getValue(name)))
        listOf("[Content_Types].xml", "_rels/.rels", "xl/_rels/workbook.xml.rels", "xl/styles.xml").forEach(::doc)

        val sheetName = doc("xl/workbook.xml").getElementsByTagName("sheet").item(0).attributes.getNamedItem("name").nodeValue
        assertEquals("재고 목록", sheetName)
        val cells = doc("xl/worksheets/sheet1.xml").getElementsByTagName("c")
        val byRef = (0 until cells.length).associate { i ->
            val c = cells.item(i)
            c.attributes.getNamedItem("r").nodeValue to c.textContent
        }
        assertEquals("12월 재고", byRef["A1"])
        assertEquals("품목", byRef["A2"])
        assertEquals("카스 <500ml>", byRef["A3"])
        assertEquals("36000", byRef["C3"])
        assertEquals("46357", byRef["D3"]) // 2026-12-01 as a spreadsheet day number
        assertEquals("40800", byRef["C5"])
    }
}
