package com.velnerio.core.export

import android.graphics.Canvas
import android.text.TextUtils
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 모든 페이지에 반복되는 머리글과 바닥글.
 */
internal class PageChrome(
    private val styles: PdfStyles,
    private val spec: PdfDocumentSpec,
    generatedAt: LocalDateTime,
) {
    /**
     * Header and footer both fit inside the 515pt between these x positions.
     */
    private val left = PdfPage.LEFT
    private val right = PdfPage.RIGHT

    /**
     * 생성 시점을 한 번만 포맷해 모든 페이지에 같은 값을 쓴다.
     */
    private val generatedText: String =
        "생성일 ${generatedAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}"

    /** 제목(비어 있으면 "FLEX HELPER")과 그 아래 구분선을 그린다. */
    fun drawRunningHeader(canvas: Canvas) {
        val title = spec.title.ifBlank { "FLEX HELPER" }
        // A long title is cut with an ellipsis to the 515pt width.
        val shown = TextUtils.ellipsize(title, styles.runningHeader, right - left, TextUtils.TruncateAt.END)
        canvas.drawText(shown.toString(), left, 48f, styles.runningHeader)
        // 얇은 선 아래에 강조색 tick을 얹는다.
        styles.line(canvas, left, 55f, right, PdfPalette.HAIRLINE, 0.6f)
        styles.fill.color = PdfPalette.ACCENT
        // The tick is 1.5pt tall and 36pt wide, centred on the y=55 rule.
        canvas.drawRect(left, 54.25f, left + 36f, 55.75f, styles.fill)
    }

    /**
     * 구분선과 바닥글 한 줄: 왼쪽 바닥글 문구, 가운데 생성일자, 오른쪽 쪽 번호.
     */
    fun drawFooter(canvas: Canvas, pageNumber: Int, pageCount: Int) {
        styles.line(canvas, left, PdfPage.FOOTER_RULE_Y, right, PdfPalette.HAIRLINE, 0.6f)
        val y = PdfPage.FOOTER_BASELINE
        // 오른쪽 끝에 쪽 번호.
        val number = "$pageNumber / $pageCount"
        // Subtracting the measured width right-aligns the number at x=555.
        canvas.drawText(number, right - styles.footerStrong.measureText(number), y, styles.footerStrong)

        // 생성일자는 가운데.
        val stampW = styles.footer.measureText(generatedText)
        // A 100pt stamp starts at 40 + (515 − 100) / 2 = 247.5.
        val center = left + (right - left - stampW) / 2f
        canvas.drawText(generatedText, center, y, styles.footer)

        val mark = spec.footer.trim()
        // A footer that is blank after trimming draws nothing.
        if (mark.isNotEmpty()) {
            // 생성일자와 겹치지 않도록 자른다.
            val width = center - left - 12f
            val shown = TextUtils.ellipsize(mark, styles.footerStrong, width, TextUtils.TruncateAt.END)
            canvas.drawText(shown.toString(), left, y, styles.footerStrong)
        }
    }
}
