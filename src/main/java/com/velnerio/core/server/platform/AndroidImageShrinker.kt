package com.velnerio.core.server.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compresses a picked photo to fit [maxBytes], used to meet the request
 * body cap before upload.
 *
 * Strategy: decode bounds, pick a power-of-two sampling size for memory
 * safety, scale to a long-edge cap, correct orientation from EXIF, then
 * step JPEG quality down from high to low until the file fits. Never
 * upscales. Runs on [Dispatchers.IO]. Returns null if the image cannot
 * be decoded, cannot be made small enough, or shrinking fails.
 */
class AndroidImageShrinker(private val tempDir: File) {

    suspend fun shrink(file: File, maxBytes: Long): File? = withContext(Dispatchers.IO) {
        // Any throwable during shrinking becomes null.
        runCatching { shrinkBlocking(file, maxBytes) }.getOrNull()
    }

    private fun shrinkBlocking(file: File, maxBytes: Long): File? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val srcW = bounds.outWidth
        val srcH = bounds.outHeight
        // Non-positive bounds mean the file could not be decoded as an image.
        if (srcW <= 0 || srcH <= 0) return null

        val orientation = runCatching {
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        tempDir.mkdirs()
        val out = File(tempDir, "${UUID.randomUUID()}.jpg")

        val sourceLongEdge = max(srcW, srcH)

        // Successive long-edge caps to try, largest first; stop at the
        // first encode that fits.
        for (maxLong in LONG_EDGES) {
            // Caps above the source size are skipped, except the first. A small image still gets
            // one attempt, and scale stays at 1, so it is never upscaled.
            if (maxLong > sourceLongEdge && maxLong != LONG_EDGES.first()) continue
            // Power-of-two sample for memory.
            var sample = 1
            // Doubles sample while the next halving stays at or above the cap. For example, long
            // edge 4000 with cap 1600: sample 2 is kept (4000/4 = 1000 < 1600), decodes to 2000,
            // then scales by 0.8.
            while (sourceLongEdge / (sample shl 1) >= maxLong) sample = sample shl 1

            val sampled = BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return null

            val longEdge = max(sampled.width, sampled.height)
            val scale = min(1f, maxLong.toFloat() / longEdge)
            val matrix = Matrix().apply {
                if (scale < 1f) postScale(scale, scale)
                if (rotation != 0f) postRotate(rotation)
            }
            val prepared = if (matrix.isIdentity) sampled
            else Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
            // Frees the decoded bitmap once a transformed copy replaces it.
            if (prepared !== sampled) sampled.recycle()

            try {
                for (quality in QUALITIES) {
                    out.outputStream().use { stream ->
                        prepared.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                    }
                    val size = out.length()
                    // A zero length means nothing was written. Too large moves on to the next
                    // lower quality.
                    if (size in 1..maxBytes) return out
                }
            } finally {
                // Also runs on the early return, so the bitmap is freed even when it fits.
                prepared.recycle()
            }
        }
        // No cap and quality fit, so the leftover attempt is removed.
        out.delete()
        return null
    }

    private companion object {
        private val LONG_EDGES = intArrayOf(4096, 3200, 2576, 2048, 1600)
        private val QUALITIES = intArrayOf(90, 82, 75)
    }
}
