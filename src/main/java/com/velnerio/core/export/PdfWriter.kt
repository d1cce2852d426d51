package com.velnerio.core.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import java.time.LocalDateTime

/**
 * PDF 생성 진입점. [PdfLayoutEngine] 으로 페이지 콘텐츠를 만들고
 * [PdfDocument] 에 렌더해 [out] 에 기록한다.
 */
object PdfWriter {

    fun write(context: Context, out: OutputStream, spec: PdfDocumentSpec) {
        val fonts = PdfFonts.load(context)
        val styles = PdfStyles(fonts)

        val imageCount = spec.blocks.count { it is PdfBlock.Image }
        val quality = ImageQuality.forCount(imageCount)

        val engine = PdfLayoutEngine(styles, spec, quality)
        // Layout finishes before any page starts, so the footer knows the total page count.
        val plans = engine.build()

        // Taken once so every page shows the same export time.
        val exportedAt = LocalDateTime.now()
        val chrome = PageChrome(styles, spec, exportedAt)
        val document = PdfDocument()
        try {
            plans.forEachIndexed { index, plan ->
                val pageNumber = index + 1
                val pageInfo = PdfDocument.PageInfo.Builder(
                    PdfPage.WIDTH, PdfPage.HEIGHT, pageNumber,
                ).create()
                val page = document.startPage(pageInfo)
                try {
                    val canvas = page.canvas
                    // The first page has no running header, matching contentTop(0).
                    if (index > 0) chrome.drawRunningHeader(canvas)
                    plan.forEach { it(canvas) }
                    chrome.drawFooter(canvas, pageNumber, plans.size)
                } finally {
                    // Runs even if drawing throws, so no page is left open when close runs.
                    document.finishPage(page)
                }
            }
            document.writeTo(out)
            out.flush()
        } finally {
            document.close() // 스트림 닫기는 호출자 책임.
        }
        // 그리지 못한 이미지 수를 출력 스트림의 건너뛴 이미지 수에 더한다.
        val undrawn = engine.failedImages
        // Read after all pages are drawn; the count is kept only when out is an
        // ExportOutputStream.
        if (undrawn > 0) {
            (out as? ExportOutputStream)?.let { sink ->
                sink.skippedImages = sink.skippedImages + undrawn
            }
        }
    }
}
