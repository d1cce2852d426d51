/*
 * Decodes image files into bitmaps turned upright by their Exif orientation and bounded in size,
 * either whole or as a cropped region. loadRegion checks an in-memory LRU cache, then, limited to
 * three concurrent decodes, runs decodeRegionBlocking. That path maps the upright region back to
 * stored pixel coordinates, decodes only that area with BitmapRegionDecoder or falls back to a
 * sampled full decode and crop, then rotates and scales the result. The extension functions at the
 * end apply the orientation and the final downscale, recycling the input bitmap whenever they
 * return a new one.
 */
package com.velnerio.core.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Build
import android.util.LruCache

import androidx.exifinterface.media.ExifInterface

import com.velnerio.core.common.NormRect

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

/**
 * Exif方向、区域解码与区域缩略图缓存。
 */
object ScanBitmaps {

    /** LRU：约可用内存的1/12，夹在8~48MB（只存区域缩略图） */
    private val cacheSize: Int = (Runtime.getRuntime().maxMemory() / 12)
        .coerceIn(8L * 1024 * 1024, 48L * 1024 * 1024).toInt()

    /**
     * Because sizeOf returns allocationByteCount, the cache limit counts bytes, not entries; a
     * 256MB heap gives about 21MB, and a 64MB heap is raised to the 8MB floor.
     */
    private val cache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    /** 并发解码许可，最多同时3个 */
    private val decodePermits = Semaphore(3)

    /** [region]为正向（upright）归一化坐标（先[normalized]），返回最大边≤[maxLongEdge]的区域缩略图；失败返null，取消照常抛出 */
    suspend fun loadRegion(
        imageFile: File,
        region: NormRect,
        maxLongEdge: Int,
        useCache: Boolean
    ): Bitmap? {
        // The clamped edge also goes into the cache key, so requests for 20 and for 64 share one
        // entry.
        val edge = maxLongEdge.coerceIn(64, 8192)
        return withContext(Dispatchers.IO) {
            try {
                if (!imageFile.isFile) return@withContext null
                val key = cacheKey(imageFile, region, edge)
                if (useCache) {
                    val hit = cache.get(key)
                    // A hit is the same Bitmap instance handed to every caller that asks for this
                    // key.
                    if (hit != null && !hit.isRecycled) return@withContext hit
                    // A recycled entry is evicted so that this call falls through and decodes it
                    // again.
                    if (hit != null && hit.isRecycled) cache.remove(key)
                }
                // The permit is taken only after the cache check, so cache hits never wait behind
                // decodes.
                decodePermits.acquire()
                val decoded = try {
                    decodeRegionBlocking(imageFile, region, edge)
                } finally {
                    // Releasing in finally returns the permit even when decoding throws.
                    decodePermits.release()
                }
                // Only successful results are stored, so a failed decode is retried on the next
                // call.
                if (decoded != null && useCache) cache.put(key, decoded)
                decoded
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels; every other Throwable,
                // including out-of-memory errors, ends as null.
                throw ce
            } catch (t: Throwable) {
                null
            }
        }
    }

    /** 返整图（已按Exif方向旋正并缩到最大边≤[maxLongEdge]）+uprightW/H */
    fun decodeUpright(file: File, maxLongEdge: Int, preferQuality: Boolean): DecodedImage? {
        if (!file.isFile) return null
        val orientation = readOrientation(file)
        val (storedW, storedH) = readStoredSize(file) ?: return null
        // The reported size is the full image in upright orientation, unaffected by sampling.
        val (uprightW, uprightH) = ExifGeometry.uprightSize(storedW, storedH, orientation)
        // Sampling uses the stored long edge, because decodeFile works on pixels before rotation.
        val srcMax = maxOf(storedW, storedH)
        val sample = if (preferQuality) {
            PixelMath.sampleSizeKeepingAtLeast(srcMax, maxLongEdge)
        } else {
            PixelMath.sampleSizeAtMost(srcMax, maxLongEdge)
        }
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val stored = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return null
        // Rotation comes before scaling; scaleDownTo enforces maxLongEdge whatever the sample size
        // left over.
        val upright = stored.applyOrientation(orientation).scaleDownTo(maxLongEdge)
        return DecodedImage(upright, uprightW, uprightH)
    }

    /** Exif方向，读不到按正常 */
    fun readOrientation(file: File): Int = runCatching {
        // Any failure to read the tag, for example from a file without Exif, falls back to
        // ORIENTATION_NORMAL through runCatching.
        ExifGeometry.sanitize(ExifInterface(file).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        ))
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    /** 存储尺寸（解码bounds），bounds读不到返null */
    fun readStoredSize(file: File): Pair<Int, Int>? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only the header is read; the returned bitmap is ignored and the
        // size is taken from opts.
        BitmapFactory.decodeFile(file.absolutePath, opts)
        // A failed bounds decode leaves non-positive dimensions, which yields null.
        return if (opts.outWidth > 0 && opts.outHeight > 0) opts.outWidth to opts.outHeight else null
    }

    private fun decodeRegionBlocking(imageFile: File, region: NormRect, maxEdge: Int): Bitmap? {
        val orientation = readOrientation(imageFile)
        val (storedW, storedH) = readStoredSize(imageFile) ?: return null
        // A region whose normalized width or height is zero falls back to the whole image.
        val uprightRegion = region.normalized().let {
            if (it.width > 0f && it.height > 0f) it else NormRect.FULL
        }
        // Both decoders read the file's unrotated pixels, so the region is converted to stored
        // coordinates here and the orientation is applied only at the end.
        val storedRegion = ExifGeometry.uprightRectToStored(uprightRegion, orientation)
        val storedPx = PixelMath.toPixelRect(storedRegion, storedW, storedH)
        val regionEdge = maxOf(storedPx.width, storedPx.height)
        // The sample is derived from the region's long edge, so a small crop keeps more detail
        // than a whole-image decode.
        val sample = PixelMath.sampleSizeKeepingAtLeast(regionEdge, maxEdge)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }

        val stored = decodeWithRegionDecoder(imageFile, storedPx, opts)
            ?: decodeByFullImage(imageFile, storedPx, storedW, storedH, maxEdge)
            ?: return null
        return stored.applyOrientation(orientation).scaleDownTo(maxEdge)
    }

    /** 用BitmapRegionDecoder只解码所需区域，失败返null */
    private fun decodeWithRegionDecoder(
        imageFile: File,
        px: PixelRect,
        opts: BitmapFactory.Options
    ): Bitmap? {
        val decoder = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                BitmapRegionDecoder.newInstance(imageFile.absolutePath)
            } else {
                @Suppress("DEPRECATION")
                BitmapRegionDecoder.newInstance(imageFile.absolutePath, false)
            }
        }.getOrNull() ?: return null
        // A throwing decodeRegion becomes null, which sends decodeRegionBlocking to the full-image
        // fallback.
        val bitmap = runCatching { decoder.decodeRegion(Rect(px.left, px.top, px.right, px.bottom), opts) }
            .getOrNull()
        // Because runCatching catches everything, the decoder is recycled whether or not the
        // decode succeeded.
        decoder.recycle()
        return bitmap
    }

    /** 回退：整图采样后按比例裁，采样至少使整图最大边≤4096 */
    private fun decodeByFullImage(
        imageFile: File,
        px: PixelRect,
        storedW: Int,
        storedH: Int,
        maxEdge: Int
    ): Bitmap? {
        val regionEdge = maxOf(px.width, px.height)
        // The larger sample wins; if the region needs 2 but the whole image needs 4, 4 is used and
        // the crop comes out smaller.
        val sample = maxOf(
            PixelMath.sampleSizeKeepingAtLeast(regionEdge, maxEdge),
            PixelMath.sampleSizeAtMost(maxOf(storedW, storedH), 4096)
        )
        val opts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val full = BitmapFactory.decodeFile(imageFile.absolutePath, opts) ?: return null
        // These factors map stored pixels to decoded pixels; with storedW 4000 and a 1000-wide
        // bitmap, px.left 2000 becomes 500.
        val scaleX = full.width.toFloat() / storedW
        val scaleY = full.height.toFloat() / storedH
        val left = (px.left * scaleX).toInt().coerceIn(0, full.width - 1)
        val top = (px.top * scaleY).toInt().coerceIn(0, full.height - 1)
        // The coercions keep the crop inside the bitmap and at least 1 pixel wide and tall.
        val width = (px.width * scaleX).roundToInt().coerceIn(1, full.width - left)
        val height = (px.height * scaleY).roundToInt().coerceIn(1, full.height - top)
        if (left == 0 && top == 0 && width == full.width && height == full.height) return full
        val sub = Bitmap.createBitmap(full, left, top, width, height)
        // The identity check keeps the bitmap being returned from being recycled.
        if (sub !== full) full.recycle()
        return sub
    }

    private fun cacheKey(file: File, region: NormRect, edge: Int): String {
        // Path, modification time and length together give a rewritten file a new key; quantizing
        // maps 0.123456 to 1235.
        val reg = region.normalized()
        return buildString {
            append(file.absolutePath)
            append('|').append(file.lastModified())
            append('|').append(file.length())
            append('|').append(quantize(reg.left))
            append(',').append(quantize(reg.top))
            append(',').append(quantize(reg.right))
            append(',').append(quantize(reg.bottom))
            append('|').append(edge)
        }
    }

    /** 坐标量化到1e-4，隔绝微抖动cache miss */
    private fun quantize(value: Float): Int = (value * 10_000f).roundToInt()
}

/** 区域缩略图；[preferClean]时先经[ScanVersions]解析可用的clean版本，解析不到用原文件 */
suspend fun loadRegionBitmap(
    imageFile: File,
    region: NormRect,
    maxLongEdge: Int = 1600,
    preferClean: Boolean = true
): Bitmap? {
    val source = if (preferClean) {
        // resolve touches the file system, so it runs on IO; a null clean path keeps imageFile.
        withContext(Dispatchers.IO) { ScanVersions.resolve(imageFile.path, ScanVersions::isUsableFile).clean?.let { File(it) } ?: imageFile }
    } else imageFile
    return ScanBitmaps.loadRegion(source, region, maxLongEdge, useCache = true)
}

/** 按Exif方向返回变换矩阵；正常或无法识别时返null */
fun orientationMatrix(orientation: Int): Matrix? = when (ExifGeometry.sanitize(orientation)) {
    // Null means no transform, which lets applyOrientation return the bitmap without copying it.
    ExifInterface.ORIENTATION_NORMAL -> null
    ExifInterface.ORIENTATION_ROTATE_90 -> Matrix().apply { postRotate(90f) }
    ExifInterface.ORIENTATION_ROTATE_180 -> Matrix().apply { postRotate(180f) }
    ExifInterface.ORIENTATION_ROTATE_270 -> Matrix().apply { postRotate(270f) }
    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Matrix().apply { postScale(-1f, 1f) }
    ExifInterface.ORIENTATION_FLIP_VERTICAL -> Matrix().apply { postScale(1f, -1f) }
    // Transpose and transverse are a rotation followed by a horizontal mirror.
    ExifInterface.ORIENTATION_TRANSPOSE -> Matrix().apply { postRotate(90f); postScale(-1f, 1f) }
    ExifInterface.ORIENTATION_TRANSVERSE -> Matrix().apply { postRotate(-90f); postScale(-1f, 1f) }
    else -> null
}

/** 按Exif方向旋转/镜像；无需变换时返原图，生成新图时回收原图 */
fun Bitmap.applyOrientation(orientation: Int): Bitmap {
    val m = orientationMatrix(orientation) ?: return this
    // With a 90 or 270 degree matrix the output swaps width and height; filtering smooths the
    // resampled pixels.
    val out = Bitmap.createBitmap(this, 0, 0, width, height, m, true)
    // The source is recycled only when a distinct bitmap was produced, so callers must not reuse
    // it afterwards.
    if (out !== this) recycle()
    return out
}

/** 等比缩到最大边≤[maxLongEdge]；尺寸不变返原图不回收 */
fun Bitmap.scaleDownTo(maxLongEdge: Int): Bitmap {
    val (targetW, targetH) = PixelMath.scaledToFit(width, height, maxLongEdge)
    // An unchanged size returns the same instance and skips both the copy and the recycle.
    if (targetW == width && targetH == height) return this
    val out = Bitmap.createScaledBitmap(this, targetW, targetH, true)
    if (out !== this) recycle()
    return out
}
