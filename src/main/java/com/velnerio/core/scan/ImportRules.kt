package com.velnerio.core.scan

import java.util.Locale
import kotlin.math.roundToInt

/**
 * The pure decision layer for importing external photos and PDFs.
 *
 * It never touches Android, the filesystem, or the framework. The code that
 * reads and recompresses the files delegates its choices here.
 */
object ImportRules {

    /** JPEG quality for anything we recompress. */
    const val JPEG_QUALITY = 92

    /** User-facing failure messages. */
    const val MSG_FORMAT = "이 형식의 사진은 읽을 수 없어요"
    /**
     * Shown to users as they are, in Korean, like every other user-facing string in this object.
     */
    const val MSG_PDF_BROKEN = "PDF를 열지 못했어요"
    const val MSG_PDF_EMPTY = "PDF에 페이지가 없어요"
    const val MSG_PDF_LOCKED = "암호가 걸린 PDF는 열 수 없어요"
    const val MSG_SAVE = "저장 공간이 부족해 가져오지 못했어요"
    const val MSG_TOO_BIG = "사진이 너무 커서 가져오지 못했어요"
    const val MSG_UNREADABLE = "파일을 열 수 없어요"

    /** Resolution a PDF page is rendered at, before clamping. */
    const val PDF_DPI = 200

    /** PDF rendering clamp for the long edge, in pixels. */
    const val PDF_MIN_EDGE = 1_600
    const val PDF_MAX_EDGE = 2_480

    /** MIME types that are stored as-is, mapped to the extension they are written with. */
    private val KEPT: Map<String, String> = mapOf(
        "image/jpeg" to "jpg",
        "image/jpg" to "jpg",
        "image/pjpeg" to "jpg",
        "image/png" to "png",
        "image/webp" to "webp",
        "image/heic" to "heic",
        "image/heif" to "heif",
        "image/heic-sequence" to "heic",
        "image/heif-sequence" to "heif",
    )

    /** Extension-to-MIME fallback, used when the given MIME type is missing or generic. */
    private val BY_EXTENSION: Map<String, String> = mapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "webp" to "image/webp",
        "heic" to "image/heic",
        "heif" to "image/heif",
        "gif" to "image/gif",
        "bmp" to "image/bmp",
        "pdf" to "application/pdf",
    )

    /**
     * Exact match after lowercasing, so a MIME with parameters is not a PDF; null is never a PDF.
     */
    fun isPdf(mime: String?): Boolean = mime?.lowercase() == "application/pdf"

    /** MIME guessed from a filename's extension, or null when there is none we know. */
    fun mimeFromName(name: String?): String? {
        if (name == null) return null
        // With no dot, or a trailing dot, the extension is empty. Case is ignored, so "IMG.JPG"
        // maps to image/jpeg.
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isEmpty()) return null
        return BY_EXTENSION[ext]
    }

    /**
     * The extension used when a photo is written raw (not recompressed), or
     * null when the format cannot be stored that way. Prefers the given
     * MIME type, falling back to the filename only when the MIME is missing or
     * generic.
     */
    fun keptExtension(mime: String?, name: String?): String? {
        val cleaned = mime?.lowercase()
        // A blank MIME or octet-stream says nothing about the format, so the filename decides
        // instead.
        val fromMime = if (cleaned.isNullOrBlank() || cleaned == "application/octet-stream") {
            mimeFromName(name)
        } else {
            cleaned
        }
        // With no usable MIME type and no known extension, assume JPEG.
        return if (fromMime == null) "jpg" else KEPT[fromMime]
    }

    /**
     * True when a filename carries no meaning of its own: bare digits,
     * optionally followed by an extension (e.g. `"000012"`).
     */
    fun isOpaqueName(name: String): Boolean =
        OPAQUE_NAME.matches(name.trim())

    /** Used when a photo has no name worth showing at all. */
    fun fallbackLabel(index: Int, mime: String?): String =
        (if (isPdf(mime)) "PDF " else "사진 ") + (index + 1)

    /**
     * A page's label, with a page marker appended only when the source has
     * more than one page.
     */
    fun pageLabel(name: String, index: Int, pageCount: Int): String =
        if (pageCount <= 1) name else "$name ${index + 1}쪽"

    /**
     * The bitmap size to render a PDF page at, given its point size: scaled to
     * [PDF_DPI], with the long edge clamped between [PDF_MIN_EDGE] and
     * [PDF_MAX_EDGE].
     */
    fun pdfPageSize(widthPt: Int, heightPt: Int): Pair<Int, Int> {
        // Zero or negative sizes become 1, so the long edge is never zero when dividing below.
        val w = widthPt.coerceAtLeast(1)
        val h = heightPt.coerceAtLeast(1)
        val longEdgePt = maxOf(w, h).toDouble()
        // 72 points per inch. An A4 page of 595×842 pt becomes 2.78× larger, or 1653×2339, which
        // is already inside the clamp.
        var scale = PDF_DPI / 72.0
        if (longEdgePt * scale > PDF_MAX_EDGE) scale = PDF_MAX_EDGE / longEdgePt
        // Checked after the max clamp. A 300 pt long edge gives 833 px, so the scale is raised to
        // 1600/300.
        if (longEdgePt * scale < PDF_MIN_EDGE) scale = PDF_MIN_EDGE / longEdgePt
        // The long edge rounds to the clamped value exactly. A very thin short edge can round to
        // 0, so it is forced up to 1.
        return (w * scale).roundToInt().coerceAtLeast(1) to
            (h * scale).roundToInt().coerceAtLeast(1)
    }

    /**
     * The one-line summary of an import. Null means "say nothing".
     */
    fun notice(
        imported: Int,
        failed: Int,
        skipped: Int,
        maxItems: Int,
        firstFailure: String?,
    ): String? {
        // Every chosen file failed and none was dropped for the limit.
        if (imported == 0 && failed > 0 && skipped == 0) {
            // Nothing made it in. A single failure reports its own message.
            return if (failed == 1 && firstFailure != null) {
                firstFailure
            } else {
                "고른 파일을 열지 못했어요"
            }
        }
        // The skip count is reported even when nothing was imported.
        if (skipped > 0) {
            return if (failed > 0) {
                "한 번에 ${maxItems}장까지라 ${skipped}장은 빼고, ${failed}개는 열지 못했어요"
            } else {
                "한 번에 ${maxItems}장까지 가져올 수 있어서 ${skipped}장은 뺐어요"
            }
        }
        // Reached only when some files were imported alongside the failures.
        if (failed > 0) {
            return "${failed}개는 열지 못해서 뺐어요"
        }
        // Nothing failed and nothing was skipped, which includes an import of zero files.
        return null
    }

    /** The progress line shown while files are being imported. */
    fun progressText(done: Int, total: Int): String =
        if (total <= 1) "가져오고 있어요" else "가져오고 있어요 ${done.coerceIn(0, total)}/$total"

    /** Bare digits, optionally with a short extension. */
    private val OPAQUE_NAME =
        Regex("""^\d+(\.[A-Za-z0-9]{2,5})?$""")
}
