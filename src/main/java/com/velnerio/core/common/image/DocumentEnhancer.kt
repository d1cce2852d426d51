package com.velnerio.core.common.image

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pixel enhancement of a photographed document (ARGB ints, row-major).
 *
 * [analyze] looks at the whole image once: it estimates the paper's brightness on a coarse grid
 * (uneven light and shadows) and decides whether the picture is a document at all. [renderBand]
 * then writes a band of rows: on a document each pixel is divided by the local paper brightness,
 * sharpened against a 9×9 neighbourhood and stretched so paper turns white and ink dark; any
 * other picture only gets a global levels stretch. Rendering a row reads the source luminance of
 * the 4 rows above and below it, which is why [enhanceParallel] snapshots the rows around band
 * boundaries when it renders in place.
 */
object DocumentEnhancer {

    /** [restoreColor] keeps the hues (each channel is scaled); false renders grey. */
    data class Options(val restoreColor: Boolean = true)

    /** Paper brightness per grid cell of [cell]×[cell] pixels. */
    class Grid(val cols: Int, val rows: Int, val cell: Int, val paper: FloatArray)

    class Config(
        val width: Int,
        val height: Int,
        val grid: Grid,
        val isDocument: Boolean,
        val restoreColor: Boolean,
        /** Ratio to paper brightness that maps to black (documents). */
        val inkRatio: Float,
        /** Global luminance levels (other pictures). */
        val low: Float,
        val high: Float,
    )

    /** Per-band working rows, so bands can run in parallel. */
    class RowScratch(grid: Grid, width: Int) {
        internal val paper = FloatArray(width)
        internal val colSum = FloatArray(width)
        internal val window = arrayOfNulls<FloatArray>(2 * RADIUS + 1)
        private val cols = grid.cols

        /** Source luminance of row [y] (a new array). */
        fun lumRow(cfg: Config, pixels: IntArray, y: Int): FloatArray {
            val w = cfg.width
            val row = FloatArray(w)
            val base = y * w
            for (x in 0 until w) row[x] = lum(pixels[base + x])
            return row
        }

        /** Paper brightness along row [y], interpolated between grid cell centres. */
        internal fun paperRow(cfg: Config, y: Int) {
            val g = cfg.grid
            val gy = ((y + 0.5f) / g.cell - 0.5f).coerceIn(0f, (g.rows - 1).toFloat())
            val r0 = gy.toInt()
            val r1 = minOf(r0 + 1, g.rows - 1)
            val fy = gy - r0
            for (x in paper.indices) {
                val gx = ((x + 0.5f) / g.cell - 0.5f).coerceIn(0f, (cols - 1).toFloat())
                val c0 = gx.toInt()
                val c1 = minOf(c0 + 1, cols - 1)
                val fx = gx - c0
                val top = g.paper[r0 * cols + c0] * (1 - fx) + g.paper[r0 * cols + c1] * fx
                val bottom = g.paper[r1 * cols + c0] * (1 - fx) + g.paper[r1 * cols + c1] * fx
                paper[x] = top * (1 - fy) + bottom * fy
            }
        }
    }

    private const val RADIUS = 4
    private const val SHARPEN = 0.6f
    private const val PAPER_RATIO = 0.9f

    fun analyze(pixels: IntArray, width: Int, height: Int, options: Options): Config {
        val cell = maxOf(16, minOf(width, height) / 12)
        val cols = (width + cell - 1) / cell
        val rows = (height + cell - 1) / cell
        val paper = FloatArray(cols * rows)
        val hist = IntArray(256)
        val global = IntArray(256)
        for (gy in 0 until rows) for (gx in 0 until cols) {
            hist.fill(0)
            var n = 0
            for (y in gy * cell until minOf(height, (gy + 1) * cell)) {
                for (x in gx * cell until minOf(width, (gx + 1) * cell)) {
                    val l = lum(pixels[y * width + x]).toInt().coerceIn(0, 255)
                    hist[l]++
                    global[l]++
                    n++
                }
            }
            // The 90th percentile of a cell is its paper, unless ink covers most of the cell.
            paper[gy * cols + gx] = percentile(hist, n, 0.9f).coerceAtLeast(1f)
        }
        val smooth = FloatArray(paper.size)
        for (gy in 0 until rows) for (gx in 0 until cols) {
            var sum = 0f
            var n = 0
            for (dy in -1..1) for (dx in -1..1) {
                val y = gy + dy
                val x = gx + dx
                if (y in 0 until rows && x in 0 until cols) { sum += paper[y * cols + x]; n++ }
            }
            smooth[gy * cols + gx] = maxOf(paper[gy * cols + gx], sum / n)
        }
        val grid = Grid(cols, rows, cell, smooth)
        val total = width * height
        // A document is mostly bright paper: at least half the pixels sit near the paper level.
        var near = 0
        val ratios = IntArray(101)
        val scratch = RowScratch(grid, width)
        val cfg0 = Config(width, height, grid, false, options.restoreColor, 0f, 0f, 255f)
        for (y in 0 until height step 2) {
            scratch.paperRow(cfg0, y)
            for (x in 0 until width step 2) {
                val r = (lum(pixels[y * width + x]) / scratch.paper[x]).coerceIn(0f, 1f)
                if (r >= 0.75f) near++
                ratios[(r * 100).toInt()]++
            }
        }
        val sampled = ((height + 1) / 2) * ((width + 1) / 2)
        val medianPaper = smooth.sorted()[smooth.size / 2]
        val isDocument = near * 2 >= sampled && medianPaper >= 100f
        val inkRatio = (percentile(ratios, sampled, 0.02f) / 100f).coerceIn(0f, 0.5f)
        return Config(
            width, height, grid, isDocument, options.restoreColor, inkRatio,
            low = percentile(global, total, 0.01f),
            high = maxOf(percentile(global, total, 0.99f), percentile(global, total, 0.01f) + 1f),
        )
    }

    /**
     * Renders rows [y0] until [y1] of [src] into [dst] (which may be [src]). [seams] holds the
     * source luminance of rows outside this band that another band may already have overwritten.
     */
    fun renderBand(cfg: Config, src: IntArray, dst: IntArray, y0: Int, y1: Int, seams: Map<Int, FloatArray>?) {
        val w = cfg.width
        if (!cfg.isDocument) {
            val scale = 255f / (cfg.high - cfg.low)
            for (i in y0 * w until y1 * w) {
                val p = src[i]
                dst[i] = argb(p ushr 24, ((p shr 16 and 0xFF) - cfg.low) * scale,
                    ((p shr 8 and 0xFF) - cfg.low) * scale, ((p and 0xFF) - cfg.low) * scale)
            }
            return
        }
        val s = RowScratch(cfg.grid, w)
        val span = 2 * RADIUS + 1
        fun lumAt(y: Int): FloatArray {
            val yc = y.coerceIn(0, cfg.height - 1)
            return seams?.get(yc) ?: s.lumRow(cfg, src, yc)
        }
        for (k in 0 until span - 1) {
            val row = lumAt(y0 - RADIUS + k)
            s.window[k] = row
            for (x in 0 until w) s.colSum[x] += row[x]
        }
        for (y in y0 until y1) {
            // Row y+RADIUS is read before row y is written, so in-place rendering reads the source.
            val incoming = lumAt(y + RADIUS)
            s.window[(y - y0 + span - 1) % span] = incoming
            for (x in 0 until w) s.colSum[x] += incoming[x]
            val own = s.window[(y - y0 + RADIUS) % span]!!
            s.paperRow(cfg, y)
            var run = 0f
            for (x in -RADIUS until RADIUS) run += s.colSum[x.coerceIn(0, w - 1)]
            val base = y * w
            for (x in 0 until w) {
                run += s.colSum[minOf(x + RADIUS, w - 1)]
                val mean = run / (span * span)
                run -= s.colSum[maxOf(x - RADIUS, 0)]
                val l = own[x]
                val sharp = l + SHARPEN * (l - mean)
                val r = sharp / s.paper[x]
                val t = ((r - cfg.inkRatio) / (PAPER_RATIO - cfg.inkRatio)).coerceIn(0f, 1f) * 255f
                val p = src[base + x]
                dst[base + x] = if (cfg.restoreColor) {
                    val g = t / maxOf(l, 1f)
                    argb(p ushr 24, (p shr 16 and 0xFF) * g, (p shr 8 and 0xFF) * g, (p and 0xFF) * g)
                } else {
                    argb(p ushr 24, t, t, t)
                }
            }
            val leaving = s.window[(y - y0) % span]!!
            for (x in 0 until w) s.colSum[x] -= leaving[x]
        }
    }

    /** Enhances [pixels] in place, in parallel row bands on [dispatcher]. */
    suspend fun enhanceParallel(
        pixels: IntArray,
        width: Int,
        height: Int,
        restoreColor: Boolean = true,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
    ): IntArray = withContext(dispatcher) {
        com.velnerio.core.common.image.enhanceParallel(
            pixels, width, height, Options(restoreColor), inPlace = true,
            parallelism = Runtime.getRuntime().availableProcessors(),
        )
    }

    internal fun lum(p: Int): Float =
        0.299f * (p shr 16 and 0xFF) + 0.587f * (p shr 8 and 0xFF) + 0.114f * (p and 0xFF)

    private fun percentile(hist: IntArray, n: Int, q: Float): Float {
        val target = (n * q).toInt()
        var seen = 0
        for (i in hist.indices) {
            seen += hist[i]
            if (seen > target) return i.toFloat()
        }
        return (hist.size - 1).toFloat()
    }

    private fun argb(a: Int, r: Float, g: Float, b: Float): Int =
        (a shl 24) or (r.toInt().coerceIn(0, 255) shl 16) or (g.toInt().coerceIn(0, 255) shl 8) or
            b.toInt().coerceIn(0, 255)
}
