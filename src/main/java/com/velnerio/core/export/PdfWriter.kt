/*
 * Renders a PdfDocumentSpec to a stream: a layout engine first turns the blocks into per-page
 * lists of draw calls, then each page is started, given a running header from the second page on,
 * drawn, footed with its number and the page total, and finished. The StaticLayout helpers below
 * build wrapped text and draw whole layouts or line ranges, so a paragraph can be split across
 * pages.
 */
package com.velnerio.core.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import java.time.LocalDateTime
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

/**
 * PDF 생성 진입점. [PdfLayoutEngine] 으로 페이지 콘텐츠를 만들고
 * [PdfDocument] 에 렌더해 [out] 에 기록한다.
 */
object PdfWriter {

    fun write(context: Context, out: OutputStream, spec: PdfDocumentSpec) {
        val fonts = PdfFonts.load(context)
        val styles = PdfStyles(fonts)

        // Image quality depends only on how many image blocks the spec holds.
        val imageCount = spec.blocks.count { it is PdfBlock.Image }
        val quality = ImageQuality.forCount(imageCount)

        val engine = PdfLayoutEngine(styles, spec, quality)
        val plans = engine.build()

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
                    // Page 1 has no running header, matching PdfPage.contentTop, which starts
                    // later pages below it.
                    if (index > 0) chrome.drawRunningHeader(canvas)
                    plan.forEach { it(canvas) }
                    chrome.drawFooter(canvas, pageNumber, plans.size)
                } finally {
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
        // Only an ExportOutputStream receives the count; any other stream type leaves the failures
        // unreported.
        if (undrawn > 0) {
            (out as? ExportOutputStream)?.let { sink ->
                sink.skippedImages = sink.skippedImages + undrawn
            }
        }
    }
}

// ───────────── StaticLayout helpers ─────────────

internal fun textLayout(
    text: CharSequence, paint: TextPaint, width: Float,
    align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
    spacing: Float = 1.2f, maxLines: Int = Int.MAX_VALUE
): StaticLayout {
    // The width is truncated and held at a minimum of 4, so 2.7 becomes 4, and a negative width
    // becomes 4 as well.
    val b = StaticLayout.Builder.obtain(text, 0, text.length, paint, width.toInt().coerceAtLeast(4))
        .setAlignment(align)
        .setLineSpacing(0f, spacing)
        .setIncludePad(false)
        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE) // no auto-hyphens
        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
    if (maxLines != Int.MAX_VALUE) b.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
    return b.build()
}

/** Height of lines [fromLine, toLine). */
internal fun Layout.heightOf(fromLine: Int, toLine: Int): Float =
    (getLineBottom(toLine - 1) - getLineTop(fromLine)).toFloat()

/** Draw a slice of [layout] (lines [fromLine, toLine)) with its top at (x, top), clipped to the slice. */
internal fun drawLayoutLines(canvas: Canvas, layout: Layout, x: Float, top: Float, fromLine: Int, toLine: Int) {
    // When the range covers every line, the layout is drawn unclipped.
    if (fromLine == 0 && toLine >= layout.lineCount) {
        canvas.save()
        canvas.translate(x, top)
        layout.draw(canvas)
        canvas.restore()
        return
    }
    val sliceTop = layout.getLineTop(fromLine).toFloat()
    val sliceH = layout.heightOf(fromLine, toLine)
    canvas.save()
    canvas.clipRect(x - 4f, top, x + layout.width + 4f, top + sliceH) // 4px horizontal margin around the slice
    // Shifts the canvas so line fromLine lands at top: with sliceTop 120 and top 300, the canvas
    // moves down 180.
    canvas.translate(x, top - sliceTop)
    layout.draw(canvas)
    canvas.restore()
}

internal fun drawLayout(canvas: Canvas, layout: Layout, x: Float, top: Float) =
    drawLayoutLines(canvas, layout, x, top, 0, layout.lineCount)
