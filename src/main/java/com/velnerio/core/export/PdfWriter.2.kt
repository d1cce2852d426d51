package com.velnerio.core.export

import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

// ───────────── StaticLayout helpers ─────────────

internal fun textLayout(
    text: CharSequence, paint: TextPaint, width: Float,
    alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
    lineSpacing: Float = 1.2f, maxLines: Int = Int.MAX_VALUE
): StaticLayout {
    // Width is cut to whole pixels and floored at 4, so a zero or negative width still builds a
    // layout.
    val b = StaticLayout.Builder.obtain(text, 0, text.length, paint, width.toInt().coerceAtLeast(4))
        .setAlignment(alignment)
        .setLineSpacing(0f, lineSpacing)
        .setIncludePad(false)
        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE) // no auto-hyphens
        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
    // Ellipsis is only added when a line cap is given.
    if (maxLines != Int.MAX_VALUE) b.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
    return b.build()
}

/** Height of lines [fromLine, toLine). */
internal fun Layout.heightOf(fromLine: Int, toLine: Int): Float =
    (getLineBottom(toLine - 1) - getLineTop(fromLine)).toFloat()

/** Draw a slice of [layout] (lines [fromLine, toLine)) with its top at (x, top), clipped to the slice. */
internal fun drawLayoutLines(canvas: Canvas, layout: Layout, x: Float, top: Float, fromLine: Int, toLine: Int) {
    // The whole layout needs no clip or offset, so draw it directly.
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
    // Shift up by the slice's own top so line fromLine lands at top; the clip hides the other
    // lines.
    canvas.translate(x, top - sliceTop)
    layout.draw(canvas)
    canvas.restore()
}

internal fun drawLayout(canvas: Canvas, layout: Layout, x: Float, top: Float) =
    drawLayoutLines(canvas, layout, x, top, 0, layout.lineCount)
