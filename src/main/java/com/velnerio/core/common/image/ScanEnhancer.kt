package com.velnerio.core.common.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 스캔된 문서 사진을 보정한다.
 *
 * 동작:
 * - **OOM 안전 디코드** — `inSampleSize`(2의 거듭제곱) + `inPreferredConfig=ARGB_8888`.
 *   OOM 이 나면 다운샘플을 키워 다시 시도한다.
 * - 픽셀 보정은 [DocumentEnhancer] 가 전담하고, 본 엔진은 디코드/스케일/오리엔테이션
 *   보존과 JPEG 인코딩만 담당한다.
 */
object ScanEnhancer {

    /** 출력 JPEG 품질 기본값. */
    const val DEFAULT_JPEG_QUALITY = 92
    /** OOM 재시도 시 디코드 다운샘플 상한. */
    private const val MAX_SAMPLE = 16

    /**
     * [src] 스캔 사진을 보정해 [dst] 에 JPEG 로 기록한다 (같은 파일 허용 — 임시 파일 후 교체).
     * 장편이 [maxLongSide] 를 넘으면 디코드 시 다운샘플한다.
     * 작업은 [Dispatchers.Default]/[Dispatchers.IO] 에서 수행한다 (Main 금지).
     * 실패는 [IOException] 을 담은 [Result] 로 돌려준다.
     */
    suspend fun enhance(
        src: File,
        dst: File,
        maxLongSide: Int = 4096,
        jpegQuality: Int = DEFAULT_JPEG_QUALITY,
    ): Result<File> = try {
        Result.success(
            withContext(Dispatchers.Default) {
                enhanceOrThrow(src, dst, maxLongSide.coerceAtLeast(256), jpegQuality.coerceIn(50, 100))
            },
        )
    } catch (c: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failed Result.
        throw c
    } catch (o: OutOfMemoryError) {
        // OOM 은 IOException 으로 감싸 반환 (호출부 실패 처리 통일)
        Result.failure(IOException("사진이 너무 커서 보정하지 못했어요.", o))
    } catch (e: Exception) {
        Result.failure(e as? IOException ?: IOException("스캔 보정 중 문제가 생겼어요.", e))
    }

    // ---- 내부 ------------------------------------------------------------

    private suspend fun enhanceOrThrow(
        src: File,
        dst: File,
        maxLongSide: Int,
        quality: Int,
    ): File {
        if (!src.isFile) throw IOException("스캔 이미지를 찾을 수 없어요.")
        // IO: 사진 헤더 읽기는 IO 디스패처
        val sample = withContext(Dispatchers.IO) { initialSampleSize(src, maxLongSide) }
        var s = sample
        while (true) {
            try {
                return process(src, dst, s, quality)
            } catch (o: OutOfMemoryError) {
                // OOM 이면 다운샘플을 2배 키워 한 단계 내려감. MAX_SAMPLE 에 이르면 포기.
                if (s >= MAX_SAMPLE) throw o
                // Each OOM retry doubles the sample, e.g. 2→4→8→16. At MAX_SAMPLE the error is
                // rethrown and enhance turns it into a failure Result.
                s = s shl 1
            }
        }
    }

    /** 디코드 단계에서 다운샘플하는 2의 거듭제곱 (장편이 [maxLongSide] 이하가 될 때까지 1/2/4…). */
    private fun initialSampleSize(src: File, maxLongSide: Int): Int {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, opts)
        val longSide = maxOf(opts.outWidth, opts.outHeight)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            throw IOException("이미지를 읽을 수 없어요.")
        }
        var s = 1
        // Example: a 6000px long side with maxLongSide 4096 gives 6000/1 > 4096, so s = 2 and 3000
        // fits.
        while (longSide / s > maxLongSide) s = s shl 1
        return s
    }

    private suspend fun process(src: File, dst: File, sample: Int, quality: Int): File {
        val bmp =
            withContext(Dispatchers.IO) { // IO: 사진 대용량 디코드
                val opts = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    // A mutable decode lets setPixels reuse this bitmap instead of allocating a
                    // second one.
                    inMutable = true
                }
                BitmapFactory.decodeFile(src.path, opts)
                    ?: throw IOException("이미지를 읽을 수 없어요.")
            }

        try {
            val w = bmp.width
            val h = bmp.height
            // One Int per pixel: 3000×4000 needs 48 MB. An OOM here also reaches the retry loop.
            val px = IntArray(w * h)
            bmp.getPixels(px, 0, w, 0, 0, w, h)

            // This is the last cancellation check. From here on, enhancement and writing finish
            // even if the job is cancelled.
            coroutineContext.ensureActive() // 취소 반응성

            // 보정·기록 구간은 취소로 중단되지 않게 묶는다 (반쯤 쓴 dst 방지).
            withContext(NonCancellable) {
                // 픽셀 보정은 [DocumentEnhancer] 가 청크 병렬로 수행한다.
                DocumentEnhancer.enhanceParallel(px, w, h, restoreColor = true, dispatcher = Dispatchers.Default)

                // 픽셀 배열을 다시 Bitmap 에 적용 (불변이면 새 Bitmap 생성) 후 JPEG 로 인코딩.
                val out = if (bmp.isMutable) {
                    bmp.setPixels(px, 0, w, 0, 0, w, h)
                    bmp
                } else {
                    Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
                }
                try {
                    withContext(Dispatchers.IO) { writeJpeg(out, src, dst, quality) }
                } finally {
                    // Only the copy is recycled here; the outer finally recycles bmp, so it is
                    // never recycled twice.
                    if (out !== bmp) out.recycle()
                }
            }
        } finally {
            // Recycling in finally frees the bitmap before an OOM retry decodes again at a larger
            // sample.
            bmp.recycle()
        }
        return dst
    }

    /** dot-temp JPEG 인코딩 후 교체. 호출자가 Dispatchers.IO 보장. */
    private fun writeJpeg(bmp: Bitmap, src: File, dst: File, quality: Int) {
        dst.parentFile?.mkdirs()
        // 동일 디렉터리 dot-temp — rename 원자성
        val tmp = File(dst.parentFile, ".${dst.name}.tmp")
        try {
            tmp.outputStream().use { os ->
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                    throw IOException("보정한 이미지를 저장하지 못했어요.")
                }
                os.flush()
                // Sync before the rename, so dst never points at unflushed JPEG data.
                os.fd.sync() // 전원 단절 대비 데이터 지속화
            }
            // EXIF Orientation 복사 — 기본값/unknown 은 skip.
            copyOrientation(src, tmp)
            // 원본이 사라졌으면 기록하지 않는다.
            @Suppress("SENSELESS_COMPARISON")
            if (src.isFile != true) throw IOException("스캔 이미지를 찾을 수 없어요.")
            // rename 실패 시 (교차 파일시스템 등) 복사로 대체.
            if (!tmp.renameTo(dst)) {
                // This fallback is not atomic, so dst may be partly written if the copy fails.
                tmp.copyTo(dst, overwrite = true)
            }
            // 기록 중 원본이 사라졌으면 dst 를 지우고 실패로 간주.
            if (src.isFile != true) {
                dst.delete()
                throw IOException("스캔 이미지를 찾을 수 없어요.")
            }
        } finally {
            // After a successful rename tmp no longer exists. This only clears leftovers on
            // failure or after the copy fallback.
            if (tmp.exists()) tmp.delete()
        }
    }

    /** Orientation 비기본값(normal/undefined 제외)만 [dst] EXIF 로 복사. best-effort. */
    private fun copyOrientation(src: File, dst: File) {
        // EXIF errors are swallowed, so the JPEG is still written, just without orientation.
        runCatching {
            val o = ExifInterface(src.path)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            if (o != ExifInterface.ORIENTATION_NORMAL &&
                o != ExifInterface.ORIENTATION_UNDEFINED
            ) {
                ExifInterface(dst.path).apply {
                    setAttribute(ExifInterface.TAG_ORIENTATION, o.toString())
                    saveAttributes()
                }
            }
        }
    }
}
