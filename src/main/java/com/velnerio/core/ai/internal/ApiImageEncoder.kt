/*
 * Turns a still image file into a Base64 JPEG that fits a size budget. encode first checks the
 * file and reads only its bounds and EXIF orientation, then makes up to six attempts. On each
 * attempt, decodeScaled samples, rotates, scales and flattens alpha onto white, and the result is
 * compressed and its Base64 length checked. If the result is too big, ImageScaleMath.nextAttempt
 * picks a smaller edge and quality; running out of memory shrinks the edge by a quarter instead.
 * Each decoded bitmap is recycled once its attempt ends.
 */
package com.velnerio.core.ai.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.io.use
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * API 전송용 이미지 인코더. EXIF 회전을 직접 적용한다.
 */
internal class ApiImageEncoder {

    /**
     * Uses the limits' long edge and pixel cap with the default Base64 budget.
     */
    fun encode(file: File, limits: ImageLimits): EncodedImage =
        encode(file, limits.maxLongEdge, maxPixels = limits.maxPixels)

    /**
     * 정적 이미지를 API 전송용 [EncodedImage]로 인코딩한다. [maxBase64Bytes]를 넘으면
     * 장변과 화질을 줄여 재인코딩한다. [maxPixels]로 디코드 해상도를 묶는다.
     */
    fun encode(
        file: File,
        maxLongEdge: Int,
        maxBase64Bytes: Int = ImageScaleMath.MAX_BASE64_BYTES,
        maxPixels: Long = Long.MAX_VALUE,
    ): EncodedImage {
        // Rejects missing, unreadable or empty files before any decode is tried.
        if (!file.isFile || !file.canRead() || file.length() <= 0) {
            throw ImageEncodeException("스캔 이미지 파일을 찾을 수 없어요.")
        }
        // A bounds-only decode reads the dimensions without allocating pixels, and a zero or
        // negative size means an unsupported format.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw ImageEncodeException("이미지 형식을 읽을 수 없어요.")
        }
        val orientation = readOrientation(file)
        var width = maxLongEdge
        var quality = ImageScaleMath.JPEG_QUALITY
        // Each attempt uses the width and quality left by the one before it, so the image only
        // gets smaller from attempt to attempt.
        repeat(MAX_ATTEMPTS) {
            val bitmap = try {
                decodeScaled(file, bounds.outWidth, bounds.outHeight, orientation, width, maxPixels)
            } catch (oom: OutOfMemoryError) {
                // 메모리가 부족하면 해상도를 낮춰 다시 시도한다.
                width = (width * 0.75).roundToInt()
                // Starting from 1000, the edge drops to 750 and is retried, then to 563, which is
                // below 640 and gives up; otherwise return@repeat moves on to the next attempt.
                if (width < 640) throw ImageEncodeException("이미지를 처리할 메모리가 부족해요.", oom)
                return@repeat
            }
            try {
                val rawBytes = ByteArrayOutputStream(256 * 1024).use { out ->
                    val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    if (!ok) throw ImageEncodeException("이미지를 압축하지 못했어요.")
                    out.toByteArray()
                }
                // The Base64 length is worked out from the raw size, so the string is built only
                // once it is known to fit.
                val base64Length = ImageScaleMath.base64Length(rawBytes.size)
                if (base64Length <= maxBase64Bytes) {
                    val base64 = Base64.encodeToString(rawBytes, Base64.NO_WRAP)
                    return EncodedImage(base64, bitmap.width, bitmap.height, rawBytes.size)
                }
                // Shrinks from the smaller of the requested edge and the bitmap's real long edge,
                // so a small source image does not waste attempts.
                val current = min(width, max(bitmap.width, bitmap.height))
                val next = ImageScaleMath.nextAttempt(
                    current, quality, base64Length, maxBase64Bytes.toLong(),
                )
                    ?: throw ImageEncodeException("이미지가 너무 커서 보낼 수 없어요.")
                width = next.first
                quality = next.second
            } finally {
                // This runs on both return and throw; the width and height for EncodedImage have
                // already been read by then.
                bitmap.recycle()
            }
        }
        // Reached when every attempt ran out of memory or came out too big.
        throw ImageEncodeException("이미지가 너무 커서 보낼 수 없어요.")
    }

    private fun decodeScaled(
        file: File,
        srcWidth: Int,
        srcHeight: Int,
        orientation: Int,
        maxLongEdge: Int,
        maxPixels: Long,
    ): Bitmap {
        // The target size also respects maxPixels, not only the long edge.
        val (targetW, targetH) = ImageScaleMath.targetSize(srcWidth, srcHeight, maxLongEdge, maxPixels)
        val target = max(targetW, targetH)
        val decodeOptions = BitmapFactory.Options().apply {
            // Sampling decodes coarsely to save memory, and the matrix below then scales exactly
            // to the target long edge.
            inSampleSize = ImageScaleMath.inSampleSize(srcWidth, srcHeight, target)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap = BitmapFactory.decodeFile(file.absolutePath, decodeOptions)
            ?: throw ImageEncodeException("이미지를 열 수 없어요.")
        val matrix = orientationMatrix(orientation)
        val current = max(bitmap.width, bitmap.height)
        // For example, a 2000-pixel long edge with a 1500 target gets a scale of 0.75, added after
        // the orientation transform.
        if (current > target) {
            val scale = target.toFloat() / current.toFloat()
            matrix.postScale(scale, scale)
        }
        if (!matrix.isIdentity) {
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // createBitmap can hand back the same instance, so the source is recycled only when a
            // new bitmap was made.
            if (rotated !== bitmap) bitmap.recycle()
            bitmap = rotated
        }
        // 알파가 있으면 흰 배경으로 평탄화한다.
        if (!bitmap.hasAlpha()) return bitmap
        // JPEG has no alpha, so transparent areas are drawn over white.
        val opaque = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(opaque)
        canvas.drawColor(android.graphics.Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        bitmap.recycle()
        return opaque
    }

    /**
     * Missing or unreadable EXIF counts as normal orientation.
     */
    private fun readOrientation(file: File): Int =
        runCatching {
            ExifInterface(file).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    /**
     * Unknown orientations leave an identity matrix, so decodeScaled transforms the bitmap only if
     * scaling is needed.
     */
    private fun orientationMatrix(orientation: Int): Matrix = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                setRotate(180f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                setRotate(90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                setRotate(-90f)
                postScale(-1f, 1f)
            }
            else -> Unit
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 6
    }
}
