/*
 * Turns a document spec into pages of deferred canvas drawing operations: one pass measures and
 * places each block, and a later pass runs the recorded lambdas. build starts a page, places the
 * title block, then dispatches each block to a placer that reads and advances the shared cursor y.
 * newPage moves the cursor and the ops target to a fresh page. Placers keep units together by
 * comparing heights against remaining. Images are measured once for a heading's look-ahead and
 * again for placement, and a single-entry cache lets the second call reuse the first result.
 */
package com.velnerio.core.export

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.min

/**
 * Lays out a [PdfDocumentSpec] into pages of draw operations.
 *
 * [y] is the current cursor, [ops] the draw ops of the page being filled.
 */
internal class PdfLayoutEngine(
    private val styles: PdfStyles,
    private val spec: PdfDocumentSpec,
    private val imageQuality: ImageQuality
) {

    private val left = PdfPage.LEFT
    private val width = PdfPage.CONTENT_WIDTH

    /**
     * One entry per page, in order; each entry is the list of draw lambdas for that page, run
     * later against that page's canvas.
     */
    private val pages = mutableListOf<List<(Canvas) -> Unit>>()
    /**
     * Always the same list object as the last entry of pages, because newPage adds it before
     * assigning it, so appending here fills the current page.
     */
    private var ops = mutableListOf<(Canvas) -> Unit>()
    /**
     * Cursor value at which content starts on the current page; PdfPage.contentTop is given the
     * page's zero-based index.
     */
    private var pageTop = 0f
    private var y = 0f

    /**
     * Can go negative once y passes the content bottom; callers compare heights against it.
     */
    private val remaining: Float get() = PdfPage.CONTENT_BOTTOM - y
    /**
     * The half-point tolerance treats a cursor that sits a rounding error below the top as still
     * at the top.
     */
    private val atPageTop: Boolean get() = y <= pageTop + 0.5f

    /** Number of images that could not be drawn; counted during the draw pass. */
    var failedImages = 0
        /**
         * Only grows while the recorded lambdas run, so it stays zero until the pages have been
         * drawn.
         */
        private set

    /** Builds every page. */
    fun build(): List<List<(Canvas) -> Unit>> {
        // Must come first: it creates the first ops list and sets pageTop and y, which every
        // placer reads.
        newPage()
        titleBlock()

        spec.blocks.forEachIndexed { index, block ->
            when (block) {
                is PdfBlock.Heading -> heading(block.text, spec.blocks.getOrNull(index + 1))
                is PdfBlock.Paragraph -> paragraph(block.text)
                is PdfBlock.KeyValues -> keyValues(block.pairs)
                is PdfBlock.Table -> table(block.table)
                is PdfBlock.Image -> image(block)
                // A break requested while the page is still empty is dropped, so repeated breaks
                // never produce blank pages.
                PdfBlock.PageBreak -> if (!atPageTop) newPage()
            }
        }
        return pages
    }

    // ----- pages -----

    private fun newPage() {
        ops = mutableListOf<(Canvas) -> Unit>().also { pages.add(it) }
        // pages.size - 1 is the index of the page just added; the first page gets index 0.
        pageTop = PdfPage.contentTop(pages.size - 1)
        y = pageTop
    }

    private fun spaceBefore(amount: Float) {
        // Gaps are suppressed at a page top so content starts flush with the top margin.
        if (atPageTop) return
        y += amount
        // If the gap alone reaches the bottom, a new page begins and y is reset to its top, so the
        // gap is not carried over.
        if (y >= PdfPage.CONTENT_BOTTOM) newPage()
    }

    // ----- title -----

    private fun titleBlock() {
        val inset = 14f
        val boxRight = left + width
        val textLeft = left + inset
        val textWidth = width - inset

        val eyebrow = textLayout("FLEX HELPER", styles.brandLabel, textWidth, spacing = 1f)
        val titleText = spec.title.ifBlank { "FLEX HELPER" }
        val title = textLayout(titleText, styles.title, textWidth, spacing = 1.1f)
        val subtitleText = spec.subtitle?.trim().orEmpty()
        val subtitle = subtitleText.takeIf { it.isNotEmpty() }
            ?.let { textLayout(it, styles.subtitle, textWidth, spacing = 1.25f) }

        // Placed at the current cursor, which is the first page's top because build calls this
        // straight after newPage.
        val top = y
        val eyebrowY = top
        val titleY = eyebrowY + eyebrow.height + 5f
        val subtitleY = titleY + title.height + 5f
        // Without a subtitle the block ends under the title; the accent bar below spans from top
        // to this bottom.
        val bottom = if (subtitle != null) subtitleY + subtitle.height else titleY + title.height
        val ruleY = bottom + 16f

        // Positions are captured as locals now, so the lambda draws correctly even though y keeps
        // moving.
        ops.add { canvas ->
            // Accent bar along the left edge of the title block.
            styles.fill.color = PdfPalette.ACCENT
            canvas.drawRoundRect(RectF(left, top + 1f, left + 4f, bottom), 2f, 2f, styles.fill)

            drawLayout(canvas, eyebrow, textLeft, eyebrowY)
            drawLayout(canvas, title, textLeft, titleY)
            if (subtitle != null) drawLayout(canvas, subtitle, textLeft, subtitleY)

            styles.line(canvas, left, ruleY, boxRight, PdfPalette.HAIRLINE, 0.75f)
            // Short accent tick on the rule.
            styles.fill.color = PdfPalette.ACCENT
            canvas.drawRect(left, ruleY - 0.75f, left + 36f, ruleY + 0.75f, styles.fill)
        }
        // The 16-point gap to the rule plus 6 below it: with a bottom at 60, the rule sits at 76
        // and the cursor moves to 82.
        y = ruleY + 6f
    }

    // ----- headings -----

    private fun heading(text: String, next: PdfBlock?) {
        val value = text.trim()
        // A blank heading adds nothing, not even its leading space.
        if (value.isEmpty()) return

        val layout = textLayout(value, styles.heading, width, spacing = 1.15f)
        // Text height plus the 4-point gap and the 2-point accent rule; for a 20-point layout this
        // is 26, and the cursor later advances 36.
        val blockHeight = layout.height + 4f + 2f

        spaceBefore(22f)
        // The next block's opening height lets the rules move the heading forward instead of
        // leaving it alone at the bottom of a page; the check is skipped when the page is already
        // empty.
        if (!atPageTop && PdfLayoutRules.headingNeedsNewPage(
                blockHeight,
                next?.openingHeight(),
                remaining,
                PdfPage.fullPageHeight
            )
        ) {
            newPage()
        }

        val top = y
        ops.add { canvas ->
            drawLayout(canvas, layout, left, top)
            styles.fill.color = PdfPalette.ACCENT
            val ruleTop = top + layout.height + 4f
            canvas.drawRect(left, ruleTop, left + 22f, ruleTop + 2f, styles.fill)
        }
        y += blockHeight + 10f
    }

    /** Estimated height of a block that would rather not start near the bottom. */
    private fun PdfBlock.openingHeight(): Float? = when (this) {
        is PdfBlock.Table -> tableOpeningHeight(table)
        is PdfBlock.Image -> {
            // The result is cached for this block, so the image placer that follows reuses it.
            val measured = measureImage(this)
            // 14 matches IMAGE_SPACE_BEFORE, the gap the image placer adds above the figure.
            measured.boxHeight + 14f + measured.captionHeight
        }
        else -> null
    }

    // ----- body text -----

    private fun paragraph(text: String) {
        if (text.isBlank()) {
            // A blank paragraph still contributes its 10-point gap, which works as a vertical
            // spacer.
            spaceBefore(10f)
            return
        }
        val layout = textLayout(text.trimEnd(), styles.body, width, spacing = 1.35f)
        spaceBefore(10f)
        flowLayout(layout, left)
    }

    /**
     * Lays a wrapped block onto the page, splitting it across pages between lines.
     */
    private fun flowLayout(layout: StaticLayout, x: Float) {
        var from = 0
        while (from < layout.lineCount) {
            // Line positions are relative to the layout's top, so subtracting this offset gives
            // the height of lines from..to measured from the chunk start.
            val yAtFromTop = layout.getLineTop(from)
            var to = from
            while (to < layout.lineCount &&
                layout.getLineBottom(to) - yAtFromTop <= remaining
            ) {
                to++
            }
            if (to == from) {
                // At a page top nothing more can be gained by breaking, so one line is forced;
                // otherwise the loop retries on a fresh page, where atPageTop is true.
                if (atPageTop) {
                    // Larger than a page unbroken; place it anyway and let it
                    // flow off rather than loop forever.
                    to = from + 1
                } else {
                    newPage()
                    continue
                }
            }
            val last = to
            // A lone first line of a longer block moves to the next page with the rest.
            if (from == 0 && last == 1 && layout.lineCount > 1 && !atPageTop) {
                newPage()
                continue
            }
            val top = y
            val first = from
            ops.add { canvas ->
                drawLayoutLines(canvas, layout, x, top, first, last)
            }
            y += layout.heightOf(first, last)
            // Lines left over mean the page is full, so the next chunk starts on a new page.
            if (last < layout.lineCount) newPage()
            from = last
        }
    }

    // ----- key / values -----

    private fun keyValues(pairs: List<Pair<String, String>>) {
        if (pairs.isEmpty()) return
        spaceBefore(12f)

        // Key column width is the widest key line plus 2, clamped to 56 points up to a third of
        // the content width; a widest line of 30 gives 56.
        val keyWidth = pairs.maxOf { (key, _) ->
            key.lines().maxOf { styles.kvKey.measureText(it) }
        }.plus(2f).coerceIn(56f, width * 0.34f)

        val gap = 16f
        val valueLeft = left + 2f + keyWidth + gap
        // The 4 points are the 2-point inset on each side of the row.
        val valueWidth = width - 4f - keyWidth - gap

        fun topRule() {
            val ruleY = y
            ops.add { canvas -> styles.line(canvas, left, ruleY, left + width, PdfPalette.OUTLINE, 1f) }
        }

        // True at the start and after each page break: the next row opens with a top rule.
        var closeRun = true
        pairs.forEach { (rawKey, rawValue) ->
            val key = textLayout(rawKey.ifBlank { " " }, styles.kvKey, keyWidth, spacing = 1.2f)
            val value = textLayout(rawValue.ifBlank { "-" }, styles.kvValue, valueWidth, spacing = 1.3f)
            // Positive when the value's first baseline is lower, in which case the key is pushed
            // down by this amount; a negative shift moves the value instead, so both first lines
            // share a baseline.
            val shift = (value.getLineBaseline(0) - key.getLineBaseline(0)).toFloat()
            // The 16 points are 8 of padding above and 8 below the taller column.
            val rowHeight = kotlin.math.max(
                key.height + shift.coerceAtLeast(0f),
                value.height.toFloat()
            ) + 16f

            // Bigger than a page: split the value across pages line by line.
            if (rowHeight > PdfPage.fullPageHeight - 2f) {
                var consumed = 0
                while (consumed < value.lineCount) {
                    // Room for value lines after reserving the 8-point padding above and below the
                    // fragment.
                    val capacity = remaining - 16f
                    val yAtFromTop = value.getLineTop(consumed)
                    var to = consumed
                    while (to < value.lineCount &&
                        value.getLineBottom(to) - yAtFromTop <= capacity
                    ) {
                        to++
                    }
                    // Same fallback as flowLayout: force one line at a page top, otherwise retry
                    // on a new page with a fresh top rule.
                    if (to == consumed) {
                        if (atPageTop) {
                            to = consumed + 1
                        } else {
                            newPage()
                            closeRun = true
                            continue
                        }
                    }
                    val last = to
                    if (closeRun) topRule()
                    val top = y
                    val fragmentHeight = value.heightOf(consumed, last) + 16f
                    // The key is drawn with the first fragment only.
                    val leadingFragment = consumed == 0
                    val first = consumed
                    ops.add { canvas ->
                        if (leadingFragment) {
                            drawLayout(canvas, key, left + 2f, top + 8f + shift.coerceAtLeast(0f))
                        }
                        drawLayoutLines(canvas, value, valueLeft, top + 8f, first, last)
                        styles.line(
                            canvas, left, top + fragmentHeight,
                            left + width, PdfPalette.HAIRLINE, 0.6f
                        )
                    }
                    y += fragmentHeight
                    consumed = last
                    // Lines still to place mean this fragment filled the page, so the next
                    // fragment starts on a new page under a new top rule; after the last fragment
                    // the run continues.
                    closeRun = consumed < value.lineCount
                    if (closeRun) newPage()
                }
                return@forEach
            }

            // An oversized first row on an empty page is placed anyway rather than pushing it to
            // another empty page.
            if (rowHeight > remaining && !atPageTop) {
                newPage()
                closeRun = true
            }
            if (closeRun) topRule()
            val top = y
            ops.add { canvas ->
                drawLayout(canvas, key, left + 2f, top + 8f + shift.coerceAtLeast(0f))
                drawLayout(canvas, value, valueLeft, top + 8f + (-shift).coerceAtLeast(0f))
                styles.line(canvas, left, top + rowHeight, left + width, PdfPalette.HAIRLINE, 0.6f)
            }
            y += rowHeight
            // Later rows on this page only draw their bottom hairline.
            closeRun = false
        }
    }

    // ----- tables -----

    private class TableColumns(val count: Int, val widths: List<Float>, val x: FloatArray)

    private fun tableColumns(table: PdfTable): TableColumns? {
        val count = when {
            // Headers define the column count when present; otherwise it is the longest row or the
            // totals row, whichever is wider.
            table.headers.isNotEmpty() -> table.headers.size
            else -> maxOf(table.rows.maxOfOrNull { it.size } ?: 0, table.totals?.size ?: 0)
        }
        /**
         * With no columns the table is skipped entirely, spacing included.
         */
        if (count == 0) return null

        val raw = (0 until count).map { index ->
            table.weights.getOrNull(index)?.takeIf { it.isFinite() && it > 0f } ?: 1f
        }
        val total = raw.sum()
        /**
         * Widths are proportional to the weights: weights 2 and 1 across 300 points give 200 and
         * 100, with x at left and left + 200.
         */
        val widths = raw.map { width * it / total }
        val x = FloatArray(count)
        var cursor = left
        widths.forEachIndexed { index, w -> x[index] = cursor; cursor += w }
        return TableColumns(count, widths, x)
    }

    private fun tableCellLayouts(
        table: PdfTable,
        columns: TableColumns,
        cells: List<String>,
        paint: TextPaint
    ): List<StaticLayout> = (0 until columns.count).map { index ->
        val align = if (index in table.alignRight) Layout.Alignment.ALIGN_OPPOSITE
        else Layout.Alignment.ALIGN_NORMAL
        // Missing cells become empty layouts and cells past the column count are ignored; the text
        // width leaves TABLE_PAD_X on both sides.
        textLayout(
            cells.getOrNull(index).orEmpty(), paint, columns.widths[index] - TABLE_PAD_X * 2f,
            align = align, spacing = 1.2f, maxLines = TABLE_MAX_CELL_LINES
        )
    }

    private fun tableRowHeight(cells: List<StaticLayout>, minimum: Float): Float =
        kotlin.math.max(cells.maxOf { it.height } + TABLE_PAD_Y * 2f, minimum)

    /** Estimated height of the header strip plus a body row that stay together. */
    private fun tableOpeningHeight(table: PdfTable): Float? {
        val columns = tableColumns(table) ?: return null
        val header = if (table.headers.isNotEmpty()) {
            tableRowHeight(
                tableCellLayouts(table, columns, table.headers, styles.tableHeader),
                TABLE_HEADER_MIN_HEIGHT
            )
        } else {
            0f
        }
        val firstRow = table.rows.firstOrNull()?.let {
            tableRowHeight(tableCellLayouts(table, columns, it, styles.tableCell), TABLE_ROW_MIN_HEIGHT)
        } ?: TABLE_EMPTY_FIRST_ROW_HEIGHT
        // Mirrors the check in table, where header, space and first row are kept together; the
        // space before is included because the heading placer measures from its own bottom.
        return header + TABLE_SPACE_BEFORE + firstRow
    }

    private fun drawTableHeader(
        headerCells: List<StaticLayout>?, headerHeight: Float, x: FloatArray, pad: Float
    ) {
        // Without headers nothing is drawn and the cursor does not move, so the repeat-header
        // calls after page breaks are no-ops.
        if (headerCells == null) return
        val top = y
        ops.add { canvas ->
            // Header strip with only the top corners rounded.
            val path = Path()
            val right = left + width
            // Android's radii array holds x,y pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the top two corners get 5 points.
            path.addRoundRect(
                RectF(left, top, right, top + headerHeight),
                floatArrayOf(5f, 5f, 5f, 5f, 0f, 0f, 0f, 0f),
                Path.Direction.CW
            )
            styles.fill.color = PdfPalette.HEADER_FILL
            canvas.drawPath(path, styles.fill)

            headerCells.forEachIndexed { index, layout ->
                // Vertically centred in the strip.
                val dy = top + (headerHeight - layout.height) / 2f
                drawLayout(canvas, layout, x[index] + pad, dy)
            }
        }
        y += headerHeight
    }

    private fun table(table: PdfTable) {
        val columns = tableColumns(table) ?: return
        val x = columns.x

        // All layouts are built before anything is placed, so every row height is known up front.
        val headerCells = if (table.headers.isNotEmpty()) {
            tableCellLayouts(table, columns, table.headers, styles.tableHeader)
        } else {
            null
        }
        val headerHeight = if (headerCells != null) {
            tableRowHeight(headerCells, TABLE_HEADER_MIN_HEIGHT)
        } else {
            0f
        }

        val rowCells = table.rows.map { row ->
            tableCellLayouts(table, columns, row, styles.tableCell)
        }
        val rowHeights = rowCells.map { tableRowHeight(it, TABLE_ROW_MIN_HEIGHT) }

        val pad = TABLE_PAD_X
        spaceBefore(TABLE_SPACE_BEFORE)
        val firstRowHeight = rowHeights.firstOrNull() ?: TABLE_EMPTY_FIRST_ROW_HEIGHT
        // The header never sits alone at the bottom of a page: it moves with the first row, or
        // with the empty-row height when there are no rows.
        if (headerHeight + firstRowHeight > remaining && !atPageTop) newPage()

        drawTableHeader(headerCells, headerHeight, x, pad)

        // Rows flow individually so a long table continues on the next page;
        // every new page repeats the header row.
        rowCells.forEachIndexed { rowIndex, cells ->
            val height = rowHeights[rowIndex]
            // The row then starts on a new page under a repeated header.
            if (height > remaining) {
                newPage()
                drawTableHeader(headerCells, headerHeight, x, pad)
            }
            val top = y
            // Odd indexes get the zebra band, so the second, fourth and later rows are shaded.
            val zebra = rowIndex % 2 == 1
            ops.add { canvas ->
                if (zebra) {
                    styles.fillRect(
                        canvas,
                        left,
                        top,
                        left + width,
                        top + height,
                        PdfPalette.ZEBRA
                    )
                }
                cells.forEachIndexed { cell, layout ->
                    drawLayout(canvas, layout, x[cell] + pad, top + TABLE_PAD_Y)
                }
                styles.line(canvas, left, top + height, left + width, PdfPalette.HAIRLINE, 0.6f)
            }
            y += height
        }

        // The centred placeholder message appears only when there are neither rows nor totals.
        if (table.rows.isEmpty() && table.totals == null) {
            val message = textLayout(
                "표시할 내용이 없어요",
                styles.muted,
                width - pad * 2f,
                align = Layout.Alignment.ALIGN_CENTER
            )
            val height = message.height + 16f
            if (height > remaining) {
                newPage()
                drawTableHeader(headerCells, headerHeight, x, pad)
            }
            val top = y
            ops.add { canvas ->
                styles.fillRect(canvas, left, top, left + width, top + height, PdfPalette.PANEL)
                drawLayout(canvas, message, left + pad, top + 8f)
                styles.line(canvas, left, top + height, left + width, PdfPalette.HAIRLINE, 0.6f)
            }
            y += height
        }

        table.totals?.let { totals ->
            val totalCells = tableCellLayouts(table, columns, totals, styles.tableTotal)
            // Totals rows use their own minimum height of 23 points.
            val totalHeight = tableRowHeight(totalCells, 23f)
            if (totalHeight > remaining) {
                newPage()
                drawTableHeader(headerCells, headerHeight, x, pad)
            }
            val top = y
            ops.add { canvas ->
                // Accent wash with an accent top rule marks the totals row.
                styles.fillRect(
                    canvas, left, top, left + width, top + totalHeight, PdfPalette.ACCENT_SOFT
                )
                styles.line(canvas, left, top, left + width, PdfPalette.ACCENT, 1f)
                totalCells.forEachIndexed { cell, layout ->
                    drawLayout(canvas, layout, x[cell] + pad, top + TABLE_PAD_Y)
                }
                styles.line(canvas, left, top + totalHeight, left + width, PdfPalette.OUTLINE, 0.6f)
            }
            y += totalHeight
        }
    }

    // ----- images -----

    /** Everything about an image that affects layout but not the bitmap. */
    private class ImageMeasure(
        val caption: StaticLayout?,
        val captionHeight: Float,
        val probe: ImageInfo?,
        val boxWidth: Float,
        val boxHeight: Float
    )

    // Measured twice per image: once for a size estimate before a heading
    // decides where to break, once when laying out. Cache the last result.
    private var measuredImage: PdfBlock.Image? = null
    private var imageMeasure: ImageMeasure? = null

    private fun measureImage(block: PdfBlock.Image): ImageMeasure {
        // Compared by identity, so only the exact block object measured last is a hit; the cache
        // holds one entry.
        imageMeasure?.let { if (measuredImage === block) return it }

        val captionText = block.caption?.trim()?.takeIf { it.isNotEmpty() }
        val caption = captionText?.let {
            textLayout(it, styles.caption, width, align = Layout.Alignment.ALIGN_CENTER, spacing = 1.25f)
        }
        // Includes the 8-point gap between figure and caption.
        val captionHeight = caption?.run { height + 8f } ?: 0f

        val probe = ImageProbe.probe(block.file)
        val measure = if (probe == null) {
            // An image that cannot be probed is measured as a full-width 120-point placeholder.
            ImageMeasure(caption, captionHeight, null, width, IMAGE_PLACEHOLDER_HEIGHT)
        } else {
            val preferred = block.maxHeightPt.takeIf { it.isFinite() && it > 0f } ?: 420f
            // The cap keeps figure and caption together within one full page.
            val cap = min(preferred, PdfPage.fullPageHeight - captionHeight)
            val aspect = probe.displayHeight.toFloat() / probe.displayWidth
            val scaledHeight = width * aspect
            // Too tall at full width means the height is capped and the width shrinks to keep the
            // aspect: 1000 by 2000 pixels with a 500-point width gives 1000 points, capped at 420,
            // so the box is 210 by 420.
            if (scaledHeight > cap) {
                ImageMeasure(caption, captionHeight, probe, cap / aspect, cap)
            } else {
                ImageMeasure(caption, captionHeight, probe, width, scaledHeight)
            }
        }
        measuredImage = block
        imageMeasure = measure
        return measure
    }

    private fun image(block: PdfBlock.Image) {
        // The gap comes before measuring, so the fit check below sees the space actually left.
        spaceBefore(IMAGE_SPACE_BEFORE)
        val measure = measureImage(block)
        val caption = measure.caption
        val captionHeight = measure.captionHeight
        val probe = measure.probe

        val heightBelow = measure.boxHeight + captionHeight
        // Keep the figure and its caption on one page.
        if (heightBelow > remaining && !atPageTop) newPage()

        if (probe == null) {
            val top = y
            val message = textLayout(
                "이미지를 불러올 수 없어요",
                styles.muted,
                width,
                align = Layout.Alignment.ALIGN_CENTER
            )
            val height = measure.boxHeight
            ops.add { canvas ->
                failedImages++
                drawImagePlaceholder(canvas, RectF(left, top, left + width, top + height), message)
            }
            y = top + height
        } else {
            val boxWidth = measure.boxWidth
            val boxHeight = measure.boxHeight
            // A narrowed box is centred horizontally in the content width.
            val boxLeft = left + (width - boxWidth) / 2f
            val top = y
            val box = RectF(boxLeft, top, boxLeft + boxWidth, top + boxHeight)

            // Decoding is deferred to the draw pass; a failed decode draws a placeholder.
            val quality = imageQuality
            ops.add { canvas ->
                val bitmap = ImageProbe.decodeForPrint(probe, box.width(), box.height(), quality)
                if (bitmap == null) {
                    failedImages++
                    val message = textLayout(
                        "이미지를 불러올 수 없어요",
                        styles.muted,
                        width,
                        align = Layout.Alignment.ALIGN_CENTER
                    )
                    drawImagePlaceholder(canvas, box, message)
                } else {
                    canvas.drawBitmap(bitmap, null, box, styles.bitmap)
                    // The shared stroke paint is reset before use because the placeholder also
                    // changes it.
                    styles.stroke.color = PdfPalette.OUTLINE
                    styles.stroke.strokeWidth = 0.75f
                    canvas.drawRect(box, styles.stroke)
                }
            }
            y = top + boxHeight
        }

        if (caption != null) {
            // The caption sits 8 points under the figure, matching the gap counted in
            // captionHeight.
            val captionTop = y + 8f
            ops.add { canvas -> drawLayout(canvas, caption, left, captionTop) }
            y = captionTop + caption.height
        }
    }

    private fun drawImagePlaceholder(canvas: Canvas, box: RectF, message: StaticLayout) {
        styles.fill.color = PdfPalette.PANEL
        // Filled first, then outlined with the same 8-point corner radius.
        canvas.drawRoundRect(box, 8f, 8f, styles.fill)
        styles.stroke.color = PdfPalette.HAIRLINE
        styles.stroke.strokeWidth = 0.75f
        canvas.drawRoundRect(box, 8f, 8f, styles.stroke)
        // The message is centred both ways inside the box.
        drawLayout(
            canvas,
            message,
            box.left + (box.width() - message.width) / 2f,
            box.centerY() - message.height / 2f
        )
    }

    private companion object {
        private const val TABLE_PAD_X = 6f
        /**
         * Applied above and below each row, adding 11 points to the tallest cell.
         */
        private const val TABLE_PAD_Y = 5.5f

        /** Space above a table. */
        private const val TABLE_SPACE_BEFORE = 12f
        /**
         * Minimum height of the header strip, used when header cells are shorter.
         */
        private const val TABLE_HEADER_MIN_HEIGHT = 24f
        private const val TABLE_ROW_MIN_HEIGHT = 21f

        /** Used before a body row exists. */
        private const val TABLE_EMPTY_FIRST_ROW_HEIGHT = 28f

        /** Maximum number of lines laid out per table cell. */
        private const val TABLE_MAX_CELL_LINES = 36

        /** Space above a figure. */
        private const val IMAGE_SPACE_BEFORE = 14f

        /** Height of the placeholder for a figure that cannot be measured. */
        private const val IMAGE_PLACEHOLDER_HEIGHT = 120f
    }
}
