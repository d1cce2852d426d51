package com.velnerio.core.export

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The XLSX writer, its file read back; the PDF pages, drawn and read back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    @Test
    fun pdfPagesAreLaidOutAndDrawn() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val spec = PdfDocumentSpec(
            title = "회원 계약서",
            subtitle = "2026년 12월",
            blocks = listOf(
                PdfBlock.Heading("계약 내용"),
                PdfBlock.KeyValues(listOf("이름" to "김회원", "금액" to "1,200,000원")),
                PdfBlock.Table(PdfTable(listOf("항목", "금액"), listOf(listOf("레슨", "1,000,000원")), totals = listOf("합계", "1,000,000원"))),
                PdfBlock.PageBreak,
                PdfBlock.Paragraph("두 번째 장"),
            ),
        )
        // Robolectric has no PdfDocument, so the pages PdfWriter would hand to it are drawn onto bitmaps.
        val pages = PdfLayoutEngine(PdfStyles(PdfFonts.load(app)), spec, ImageQuality.forCount(0)).build()

        assertEquals(2, pages.size)
        pages.forEach { plan ->
            val bitmap = Bitmap.createBitmap(PdfPage.WIDTH, PdfPage.HEIGHT, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
            plan.forEach { it(canvas) }
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            assertTrue(pixels.any { it != Color.WHITE })
        }
    }
}
