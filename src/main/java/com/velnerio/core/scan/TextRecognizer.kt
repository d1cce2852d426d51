package com.velnerio.core.scan

import android.content.Context
import com.velnerio.core.common.NormRect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * ML Kit 한국어 인쇄체 OCR(온디바이스).
 * 좌표는 처리된 이미지의 **정규화 좌표**로 변환해 돌려준다(픽셀 의존 없음).
 */
object TextRecognizer {

    /** OCR 용 비트맵을 디코드할 때 쓰는 긴 변 크기(px). */
    private const val OCR_LONG_EDGE = 2400

    /**
     * [imageFile] 안의 글자를 정규화 좌표와 함께 추출.
     * [preferClean] true 면 전처리본(clean)이 있으면 그걸 OCR 하고, 없으면 원본을 읽는다.
     * 실패해도 조용히 [OcrResult.EMPTY].
     */
    suspend fun recognize(
        context: Context,
        imageFile: File,
        preferClean: Boolean = true,
    ): OcrResult = withContext(Dispatchers.IO) {
        // A CancellationException is rethrown rather than turned into EMPTY, so cancelling the
        // caller still stops this work.
        try {
            // 전처리본(우선) → 없으면 원본.
            val ocrFile = if (preferClean) {
                // The clean version is used only if it resolves to a usable file; otherwise the
                // original file is read.
                ScanVersions.resolve(imageFile.path, ScanVersions::isUsableFile)
                    .clean?.let { File(it) } ?: imageFile
            } else imageFile
            val decoded = ScanBitmaps.decodeUpright(ocrFile, OCR_LONG_EDGE, true)
                ?: return@withContext OcrResult.EMPTY
            val bmp = decoded.bitmap
            // 한국어 인식 옵션으로 만든 클라이언트.
            val recognizer =
                TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
            val result = try {
                // The rotation is 0 because the decoded bitmap is already upright.
                recognizer.process(InputImage.fromBitmap(bmp, 0)).await()
            } catch (t: Throwable) {
                // 인식이 실패하거나 취소돼도 네이티브 리소스는 닫는다.
                recognizer.close()
                throw t
            }
            recognizer.close()

            // bmp 가 이미 '세로 보정본'이므로 정규화 기준을 그 크기로 맞춘다.
            val w = bmp.width.toFloat()
            val h = bmp.height.toFloat()
            // Width and height are read before recycle(), because the bitmap must not be used
            // after it is recycled.
            bmp.recycle()
            // This guard keeps the divisions below from producing infinite or NaN coordinates.
            if (w <= 0f || h <= 0f) return@withContext OcrResult.EMPTY

            // 블록→라인으로 펼쳐 빈 글자·박스 없는 라인·면적 없는 라인을 버리고,
            // 읽기 순서로 정렬한다. 정렬은 순서만 바꾸고 좌표는 그대로다.
            val indexed = result.textBlocks
                .asSequence()
                .flatMap { it.lines.asSequence() }
                .mapNotNull { line ->
                    val text = line.text.trim()
                    val box = line.boundingBox ?: return@mapNotNull null
                    if (text.isEmpty()) return@mapNotNull null
                    val norm = NormRect(
                        box.left / w,
                        box.top / h,
                        box.right / w,
                        box.bottom / h,
                    ).normalized()
                    // Lines whose box has no area after normalization are dropped, so no zero-size
                    // rectangle is returned.
                    if (norm.width <= 0f || norm.height <= 0f) null else text to norm
                }
                .toList()
            val ordered = sortIntoReadingOrder(indexed) { it.second }
            // IDs follow the sorted reading order and start at 1, so they run L1, L2 and so on.
            val lines = ordered.mapIndexed { i, (text, rect) ->
                OcrLine("L${i + 1}", text, rect)
            }
            // The reported size is the full upright size, not the decoded bitmap's size.
            // Coordinates are normalized, so both agree. For example, 4000x3000 decoded at
            // 2400x1800: x 1200 becomes 0.5.
            OcrResult(
                lines,
                decoded.uprightWidth,
                decoded.uprightHeight,
            )
        } catch (e: CancellationException) {
            // 취소는 삼키지 않고 재전파.
            throw e
        } catch (t: Throwable) {
            // OCR 실패도 조용히 EMPTY.
            OcrResult.EMPTY
        }
    }
}
