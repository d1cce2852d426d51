package com.velnerio.core.common.image

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Row-banded parallel enhancement. The analysis step is global (see [DocumentEnhancer]);
 * the render is split into row bands that run concurrently, at most one per 48 rows.
 */
internal suspend fun enhanceParallel(
    pixels: IntArray,
    width: Int,
    height: Int,
    options: DocumentEnhancer.Options,
    inPlace: Boolean,
    parallelism: Int,
): IntArray = withContext(Dispatchers.Default) {
    val cfg = DocumentEnhancer.analyze(pixels, width, height, options)
    val dst = if (inPlace) pixels else IntArray(width * height)
    // For example, height 200 with parallelism 8 gives 4 bands, and any height under 96 gives a
    // single band.
    val parts = (height / 48).coerceAtMost(parallelism).coerceAtLeast(1)
    if (parts == 1) {
        DocumentEnhancer.renderBand(cfg, pixels, dst, 0, height, null)
        return@withContext dst
    }
    // Uses Long so that it * height cannot overflow Int. For example, height 200 in 3 parts gives
    // 0, 66, 133, 200.
    val start = IntArray(parts + 1) { (it.toLong() * height / parts).toInt() }
    var seams: Map<Int, FloatArray>? = null
    if (inPlace && cfg.isDocument) {
        // Bands overwrite the source rows while their neighbours may still read them, so
        // snapshot the source luminance of the 4 rows on each side of every band boundary
        // before rendering starts.
        val scratch = DocumentEnhancer.RowScratch(cfg.grid, width)
        seams = hashMapOf<Int, FloatArray>().apply {
            for (i in 1 until parts) {
                val b = start[i]
                // Covers rows b-4 through b+3, which are the four rows above the boundary and four
                // starting at it.
                for (y in (b - 4)..(b + 4 - 1)) {
                    if (y in 0 until height) this[y] = scratch.lumRow(cfg, pixels, y)
                }
            }
        }
    }
    // Waits for every band before dst is returned. A failing band cancels the others.
    coroutineScope {
        (0 until parts).map { i ->
            async {
                DocumentEnhancer.renderBand(cfg, pixels, dst, start[i], start[i + 1], seams)
            }
        }.awaitAll()
    }
    dst
}
