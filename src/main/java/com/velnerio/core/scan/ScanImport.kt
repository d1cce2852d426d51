package com.velnerio.core.scan

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.ui.media.MediaRules
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Imports user-picked photos and PDF pages into scan storage.
 *
 * It runs on [Dispatchers.IO] and is cancellation-cooperative: a cancelled import
 * rethrows instead of swallowing the cancellation, and unwinds any files already
 * written.
 */
object ScanImport {

    /** Maximum number of images a single batch may contain. */
    const val MAX_ITEMS = 20

    val FILE_MIME_TYPES = arrayOf("image/*", "application/pdf")

    /** The outcome of rendering one PDF. */
    internal class PdfResult(
        val pages: List<ImportedImage>,
        val skippedPages: Int,
        val failure: String?,
    )

    /**
     * Imports [uris] in order and returns what was added, what failed and how many
     * items or pages were dropped for exceeding [maxItems].
     *
     * [onProgress] reports `(completed, total)` after each picked item; it is
     * called on the IO dispatcher, so callers that touch UI state must marshal
     * themselves back to the main thread.
     */
    suspend fun importAll(
        context: Context,
        storage: ScanStorage,
        uris: List<Uri>,
        category: String,
        maxItems: Int = MAX_ITEMS,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): ImportBatch = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // A maxItems of zero or below still lets one image through.
        val limit = maxItems.coerceAtLeast(1)
        // Duplicate picks are imported once, and the progress total counts distinct URIs only.
        val picked = uris.distinct()
        val images = mutableListOf<ImportedImage>()
        val failures = mutableListOf<ImportFailure>()
        var skipped = 0

        try {
            picked.forEachIndexed { pickIndex, uri ->
                coroutineContext.ensureActive()

                val name = displayName(resolver, uri)
                // When the provider gives no type, the type is guessed from the display name.
                val mime = resolver.safeType(uri) ?: ImportRules.mimeFromName(name)
                // Fallback labels use the index in the de-duplicated list, so numbering has no
                // gaps left by duplicates.
                val label = if (name == null || ImportRules.isOpaqueName(name)) {
                    ImportRules.fallbackLabel(pickIndex, mime)
                } else {
                    name
                }
                // Slots left in the batch. With a limit of 20 and 18 images kept, room is 2, so a
                // 5-page PDF adds 2 pages and counts 3 as skipped.
                val room = limit - images.size

                if (ImportRules.isPdf(mime)) {
                    // A PDF that arrives with no room counts as one skipped item, not as its page
                    // count, because it is never opened.
                    if (room <= 0) {
                        skipped += 1
                    } else {
                        val result = renderPdf(context, storage, uri, label, category, room)
                        images += result.pages
                        skipped += result.skippedPages
                        result.failure?.let { failures += ImportFailure(label, it) }
                    }
                } else if (room <= 0) {
                    skipped += 1
                } else {
                    when (val result = importImage(resolver, storage, uri, mime, label, category)) {
                        is ImageResult.Ok -> images += result.image
                        is ImageResult.Failed -> failures += ImportFailure(label, result.message)
                    }
                }

                // Progress also advances for skipped and failed items, so done reaches total.
                onProgress(pickIndex + 1, picked.size)
            }
        } catch (e: CancellationException) {
            // The import is abandoned: unwind files it already created so nothing
            // is left behind for the caller that will never see this batch.
            images.forEach { image ->
                runCatching { storage.delete(image.originalPath) }
            }
            throw e
        }

        ImportBatch(images = images, failures = failures, skippedOverLimit = skipped, maxItems = limit)
    }

    internal sealed interface ImageResult {
        data class Ok(val image: ImportedImage) : ImageResult
        data class Failed(val message: String) : ImageResult
    }

    internal fun importImage(
        resolver: ContentResolver,
        storage: ScanStorage,
        uri: Uri,
        mime: String?,
        label: String,
        category: String,
    ): ImageResult {
        // Formats without a kept extension are decoded and re-encoded as JPEG.
        val keptExtension = ImportRules.keptExtension(mime, label)
        // The file exists before any reading starts, so every failure path below deletes it.
        val target = storage.newScanFile(category, keptExtension ?: "jpg")
        return try {
            if (keptExtension == null) {
                if (!reencodeAsJpeg(resolver, uri, target)) {
                    target.delete()
                    return ImageResult.Failed("이 형식의 사진은 읽을 수 없어요")
                }
            } else {
                val input = resolver.openInputStream(uri)
                    ?: run {
                        target.delete()
                        return ImageResult.Failed("파일을 열 수 없어요")
                    }
                input.use { source -> target.outputStream().use { out -> source.copyTo(out) } }
                // Copied bytes are only accepted when they parse as an image. A mislabelled file
                // is removed.
                if (ScanBitmaps.readStoredSize(target) == null) {
                    target.delete()
                    return ImageResult.Failed("이 형식의 사진은 읽을 수 없어요")
                }
            }
            // A zero-length result counts as unreadable, even when the copy or encode reported
            // success.
            if (target.length() <= 0) {
                target.delete()
                return ImageResult.Failed("파일을 열 수 없어요")
            }
            ImageResult.Ok(ImportedImage(original = target, label = label))
        } catch (e: OutOfMemoryError) {
            target.delete()
            ImageResult.Failed("사진이 너무 커서 가져오지 못했어요")
        } catch (e: SecurityException) {
            target.delete()
            ImageResult.Failed("파일을 열 수 없어요")
        } catch (e: IOException) {
            target.delete()
            // IOExceptions here are reported as lack of storage space.
            ImageResult.Failed("저장 공간이 부족해 가져오지 못했어요")
        }
    }

    /** Decodes [uri] and re-encodes it as JPEG into [target]. */
    private fun reencodeAsJpeg(resolver: ContentResolver, uri: Uri, target: File): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val (width, height) = MediaRules.readBounds(
            resolver.openInputStream(uri),
            decodeBounds = { BitmapFactory.decodeStream(it, null, bounds) },
            outSize = { bounds.outWidth to bounds.outHeight },
        ) ?: return false

        val decode = BitmapFactory.Options().apply {
            // The sample size is chosen from the longest side against 4096 to bound decode memory.
            inSampleSize = PixelMath.sampleSizeAtMost(
                maxOf(width, height),
                4096,
            )
        }
        // The stream is opened a second time because the bounds pass consumed the first one.
        val bitmap = resolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, decode) }
            ?: return false
        return try {
            // The Boolean from compress becomes the result, and the bitmap is recycled even if
            // compress throws.
            target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, ImportRules.JPEG_QUALITY, it) }
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Stages the PDF into the app cache, rasterises up to [room] of its pages,
     * and removes the staged copy.
     */
    internal suspend fun renderPdf(
        context: Context,
        storage: ScanStorage,
        uri: Uri,
        label: String,
        category: String,
        room: Int,
    ): PdfResult {
        // The random name keeps concurrent imports from sharing a staging file. The copy gives
        // PdfRenderer the seekable local file descriptor it requires.
        val staged = File(context.cacheDir, "import_${UUID.randomUUID()}.pdf")
        val created = mutableListOf<ImportedImage>()
        return try {
            val input = context.contentResolver.openInputStream(uri)
                ?: return PdfResult(emptyList(), 0, "파일을 열 수 없어요")
            input.use { source -> staged.outputStream().use { out -> source.copyTo(out) } }

            val descriptor = ParcelFileDescriptor.open(staged, ParcelFileDescriptor.MODE_READ_ONLY)
            // If the constructor throws, the descriptor is closed here because the finally below
            // only covers an opened renderer.
            val renderer = try {
                PdfRenderer(descriptor)
            } catch (t: Throwable) {
                descriptor.close()
                throw t
            }
            try {
                val total = renderer.pageCount
                // This early return still closes the renderer and deletes the staged file through
                // the enclosing finally blocks.
                if (total <= 0) return PdfResult(emptyList(), 0, "PDF에 페이지가 없어요")

                val pageCount = minOf(total, room)
                for (index in 0 until pageCount) {
                    currentCoroutineContext().ensureActive()
                    created += renderPage(
                        renderer, index, storage, category,
                        ImportRules.pageLabel(label, index, total),
                    )
                }
                // With 12 pages and room 5, this returns 5 pages and reports 7 skipped.
                PdfResult(created, total - pageCount, null)
            } finally {
                renderer.close()
                descriptor.close()
            }
        } catch (e: CancellationException) {
            // Cancellation is a RuntimeException, so it is handled before the broader
            // catches below: pages already written are removed and it is rethrown.
            created.forEach { page -> runCatching { storage.delete(page.originalPath) } }
            throw e
        } catch (e: SecurityException) {
            // Pages already written are kept, and the skipped count is 0 because the remaining
            // pages were never counted.
            PdfResult(created, 0, "암호가 걸린 PDF는 열 수 없어요")
        } catch (e: OutOfMemoryError) {
            PdfResult(created, 0, "사진이 너무 커서 가져오지 못했어요")
        } catch (e: IOException) {
            // An IOException before any page means the PDF could not be read. After some pages it
            // comes from writing a page out, as renderPage throws.
            PdfResult(created, 0, if (created.isEmpty()) "PDF를 열지 못했어요" else "저장 공간이 부족해 가져오지 못했어요")
        } catch (e: RuntimeException) {
            PdfResult(created, 0, "PDF를 열지 못했어요")
        } finally {
            runCatching { staged.delete() }
        }
    }

    /**
     * Rasterises one page onto opaque white, since a new bitmap starts out
     * transparent, and writes it as JPEG.
     */
    private fun renderPage(
        renderer: PdfRenderer,
        index: Int,
        storage: ScanStorage,
        category: String,
        label: String,
    ): ImportedImage {
        val page = renderer.openPage(index)
        try {
            val (width, height) = ImportRules.pdfPageSize(page.width, page.height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                val target = storage.newScanFile(category, "jpg")
                val written = target.outputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, ImportRules.JPEG_QUALITY, out)
                }
                // A false result from compress or an empty file becomes an IOException, which
                // renderPdf turns into a failure message.
                if (!written || target.length() <= 0) {
                    target.delete()
                    throw IOException("page $index not written")
                }
                return ImportedImage(original = target, label = label)
            } finally {
                bitmap.recycle()
            }
        } finally {
            page.close()
        }
    }

    /**
     * Reads a provider MIME type, or null when the provider throws from
     * `getType`.
     */
    internal fun ContentResolver.safeType(uri: Uri): String? =
        try {
            getType(uri)
        } catch (e: Exception) {
            null
        }

    /**
     * Best-effort display name for [uri]; null when the provider cannot be read
     * or surfaces nothing useful.
     */
    internal fun displayName(resolver: ContentResolver, uri: Uri): String? {
        val fromProvider = try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // An empty cursor or a missing column falls back to the URI path.
                    if (column >= 0 && cursor.moveToFirst()) {
                        // Blank names are treated as absent.
                        cursor.getString(column)?.trim()?.takeIf { it.isNotEmpty() }
                    } else {
                        null
                    }
                }
        } catch (e: Exception) {
            null
        }
        if (fromProvider != null) return fromProvider

        // The last path segment is decoded and may still contain '/', so only the text after the
        // last one is kept.
        val segment = uri.lastPathSegment?.substringAfterLast('/') ?: return null
        // A path segment only counts as a filename when it carries an extension.
        return segment.takeIf { it.contains('.') }
    }
}
