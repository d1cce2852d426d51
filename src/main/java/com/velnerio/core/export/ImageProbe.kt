package com.velnerio.core.export

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 사진 파일 하나를 읽는 법.
 *
 * 크기만 읽는 프로브와 출력용 디코더를 한 객체에 묶어 둔다. 읽지 못한 사진은 null로
 * 돌려주고, 호출 쪽이 그 사진을 건너뛴다.
 */
internal object ImageProbe {

    /** 비트맵을 풀지 않고 크기와 EXIF 방향만 읽는다. */
    fun probe(file: File): ImageInfo? {
        if (!file.isFile) return null

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decoding fills just outWidth and outHeight. A failure here is ignored and is
        // caught by the size check below.
        runCatching { BitmapFactory.decodeFile(file.absolutePath, bounds) }

        // A file BitmapFactory cannot read leaves a non-positive size, so the photo is skipped.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // A missing or unreadable EXIF tag falls back to NORMAL, which means no rotation.
        val orientation = runCatching {
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        return ImageInfo(
            file = file,
            rawWidth = bounds.outWidth,
            rawHeight = bounds.outHeight,
            orientation = orientation,
        )
    }

    /**
     * 실제로 찍어 넣을 크기로 다시 디코드하고 EXIF 방향대로 돌린다.
     *
     * 2의 거듭제곱 샘플 크기로 먼저 줄여 디코드한 뒤, 목표보다 10% 넘게 크면 한 번 더
     * 축소한다.
     *
     * null은 OOM, 읽기 실패를 가리지 않고 뜻한다 — 호출 쪽이 건너뛰고 넘어간다.
     */
    fun decodeForPrint(info: ImageInfo, widthPt: Float, heightPt: Float, quality: ImageQuality): Bitmap? {
        // Points are 1/72 inch. 200pt at 150 dpi is ceil(416.7) = 417 px.
        val scale = quality.dpi / 72f
        val targetW = ceil(widthPt * scale).toInt().coerceAtLeast(1)
        val targetH = ceil(heightPt * scale).toInt().coerceAtLeast(1)
        // 디코드 후 회전을 건다 — 회전 전 치수 기준으로 맞춘다.
        val boundW = if (info.swapsAxes) targetH else targetW
        val boundH = if (info.swapsAxes) targetW else targetH

        var sampleSize = 1
        // This finds the largest power-of-two sample that keeps both sides at or above the bound.
        // Raw 4000×3000 with bound 417×313 gives sampleSize=8, because 4000/16=250 falls below 417.
        while (info.rawWidth / (sampleSize * 2) >= boundW && info.rawHeight / (sampleSize * 2) >= boundH) sampleSize *= 2

        var decoded = decode(info.file, sampleSize, quality.config)
        // Doubling the sample quarters the pixel count, so a decode that ran out of memory may
        // fit. The result can then be smaller than the bound.
        if (decoded == null) {
            // 실패하면 샘플 크기를 두 배로 해 한 번 더 시도한다.
            decoded = decode(info.file, sampleSize * 2, quality.config)
        }
        var bitmap = decoded ?: return null

        return try {
            // 목표보다 10% 넘게 크면 목표 크기에 맞춰 축소한다.
            val fit = bitmap.width > boundW * 1.1f || bitmap.height > boundH * 1.1f
            if (fit) {
                // Continuing the example, 500×375 with bound 417×313 gives s=min(0.834,
                // 0.835)=0.834, so the bitmap becomes 417×313.
                val s = min(boundW.toFloat() / bitmap.width, boundH.toFloat() / bitmap.height)
                val w = (bitmap.width * s).roundToInt().coerceAtLeast(1)
                val h = (bitmap.height * s).roundToInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
                // createScaledBitmap can return the same instance. Recycling it then would destroy
                // the bitmap still in use.
                if (scaled != bitmap) bitmap.recycle()
                bitmap = scaled
            }
            val m = exifMatrix(info.orientation)
            if (m != null) {
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                // createBitmap can return the source itself, so only a distinct copy frees the
                // source.
                if (rotated != bitmap) bitmap.recycle()
                rotated
            } else {
                bitmap
            }
        } catch (_: OutOfMemoryError) {
            // The bitmap is freed before giving up, so only this one photo is lost.
            bitmap.recycle()
            null
        } catch (_: RuntimeException) {
            null
        }
    }

    /**
     * 비트맵 하나를 풀어 본다. null은 OOM, 읽기 실패를 가리지 않고 뜻한다.
     */
    private fun decode(file: File, sample: Int, config: Bitmap.Config): Bitmap? = try {
        BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                // The decoded size is the raw size divided by the sample. For example, a sample of
                // 8 turns 4000×3000 into 500×375.
                inSampleSize = sample
                inPreferredConfig = config
            },
        )
    } catch (_: OutOfMemoryError) {
        null
    } catch (_: RuntimeException) {
        // 깨진 파일은 크기를 읽을 수 있어도 디코드에서 예외를 던질 수 있다.
        null
    }

    /** EXIF가 명시한 방향을 되돌리는 매트릭스. "정상"이면 null이다 — 복사본을 만들 이유가 없다. */
    private fun exifMatrix(orientation: Int): Matrix? {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                // Order matters here. postScale mirrors after the rotation has been set.
                m.setRotate(180f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                m.setRotate(90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.setRotate(-90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
            else -> return null
        }
        return m
    }
}
