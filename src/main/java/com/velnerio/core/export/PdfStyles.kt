/*
 * Builds each text and shape paint for the PDF once from a PdfFonts set, so layout and drawing
 * code share the same instances. The fill and stroke paints are mutable shared state: fillRect and
 * line overwrite their colour, and line also overwrites the stroke width, on every call.
 */
package com.velnerio.core.export

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint

/** 사전 구성된 페인트 묶음. */
internal class PdfStyles(fonts: PdfFonts) {
    /**
     * Every text paint gets anti-aliasing and subpixel positioning; letter spacing is in ems, so
     * 0.18f on the 8.5px brand label adds about 1.5px between glyphs.
     */
    private fun paint(
        typeface: Typeface,
        sizePx: Float,
        color: Int,
        letterSpacing: Float = 0f,
    ): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        this.typeface = typeface
        textSize = sizePx
        this.color = color
        this.letterSpacing = letterSpacing
    }

    val brandLabel = paint(fonts.semibold, 8.5f, PdfPalette.ACCENT, letterSpacing = 0.18f)
    val title = paint(fonts.bold, 22f, PdfPalette.TEXT)
    val subtitle = paint(fonts.regular, 11f, PdfPalette.TEXT_SECONDARY)
    val heading = paint(fonts.bold, 13.5f, PdfPalette.TEXT)
    val body = paint(fonts.regular, 10.5f, PdfPalette.TEXT)
    val kvKey = paint(fonts.semibold, 9.5f, PdfPalette.TEXT_SECONDARY)
    val kvValue = paint(fonts.regular, 10.5f, PdfPalette.TEXT)
    val tableHeader = paint(fonts.semibold, 9f, PdfPalette.HEADER_TEXT)
    val tableCell = paint(fonts.regular, 9.5f, PdfPalette.TEXT)
    val tableTotal = paint(fonts.bold, 9.5f, PdfPalette.TEXT)
    val muted = paint(fonts.regular, 9.5f, PdfPalette.CAPTION)
    val caption = paint(fonts.regular, 9f, PdfPalette.CAPTION)
    val footer = paint(fonts.regular, 8f, PdfPalette.CAPTION)
    val footerStrong = paint(fonts.semibold, 8f, PdfPalette.TEXT_SECONDARY)
    val runningHeader = paint(fonts.semibold, 8.5f, PdfPalette.CAPTION)

    /**
     * Shared by fillRect and line; a caller drawing with these paints directly must set colour and
     * width itself, since the previous call's values persist.
     */
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /** 이미지 비트맵 드로잉용 — 안티앨리어스·비트맵 필터·디더링. */
    val bitmap = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    fun fillRect(canvas: Canvas, l: Float, t: Float, r: Float, b: Float, color: Int) {
        fill.color = color
        canvas.drawRect(l, t, r, b, fill)
    }

    /**
     * Draws only horizontal rules, since both ends use the same y.
     */
    fun line(canvas: Canvas, x1: Float, y: Float, x2: Float, color: Int, width: Float) {
        stroke.color = color
        stroke.strokeWidth = width
        canvas.drawLine(x1, y, x2, y, stroke)
    }
}
