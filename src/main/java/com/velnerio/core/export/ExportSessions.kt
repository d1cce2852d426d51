package com.velnerio.core.export

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.compose.runtime.mutableStateMapOf
import com.velnerio.core.common.FileProviders
import com.velnerio.core.common.ScanStorage
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App-scoped export state + work.
 *
 * Holding a SupervisorJob-rooted scope here (rather than a composable's scope) lets
 * writing a file keep running after the screen that started it has been left. The
 * result is handed back to whichever screen owns [key] via its currently attached
 * [ExportHost], and if no host is attached the result is shown app-wide as a toast.
 */
internal object ExportSessions {
    /**
     * With SupervisorJob, one failing export does not cancel the others. Main.immediate keeps the
     * toasts, the working map and the host callbacks on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val hosts = ConcurrentHashMap<String, ExportHost>()
    private val pending = ConcurrentHashMap<String, PendingExport>()
    /**
     * This is snapshot state, so composables that read isWorking recompose when a job begins or
     * ends.
     */
    private val working = mutableStateMapOf<String, Int>()

    private const val BUFFER_SIZE = 64 * 1024

    fun attach(key: String, host: ExportHost) { hosts[key] = host }

    fun detach(key: String, host: ExportHost) {
        // Only detach if it's still the attached host — not a newer one that re-attached.
        hosts.remove(key, host)
    }

    // region -- pending (save-as / OS picker in flight) --

    fun putPending(key: String, export: PendingExport) { pending[key] = export }

    fun takePending(key: String): PendingExport? = pending.remove(key)

    // endregion

    // region -- work state --

    fun isWorking(key: String): Boolean = (working[key] ?: 0) > 0

    /**
     * Work is counted per key rather than flagged, so overlapping jobs on one key keep isWorking
     * true until the last one ends.
     */
    private fun begin(key: String) { working[key] = (working[key] ?: 0) + 1 }

    private fun end(key: String) {
        // A missing entry counts as 1, so an unmatched end removes the key instead of storing a
        // negative count.
        val n = (working[key] ?: 1) - 1
        if (n <= 0) working.remove(key) else working[key] = n
    }

    // endregion

    // region -- delivery --

    /**
     * Hands an outcome to the owner screen's callback if a host is attached, and
     * otherwise shows it app-wide.
     */
    fun deliver(appContext: Context, key: String, success: Boolean, message: String) {
        val host = hosts[key]
        if (host != null) host.onResult(success, message)
        else Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Completes a save into the SAF document the user picked. Safe to run off the
     * composable's scope and safe against a detached host.
     */
    fun onDocumentChosen(appContext: Context, key: String, uri: Uri?) {
        // The pending export is taken before the null check so that a cancelled pick also drops
        // the stored writer, and a later pick cannot reuse it.
        val export = takePending(key)
        if (uri == null) { deliver(appContext, key, false, "저장을 취소했어요"); return }
        if (export == null) {
            // The picker returned for a request we no longer remember.
            // Never leave a 0-byte document behind.
            scope.launch(Dispatchers.IO) { deleteQuietly(appContext.contentResolver, uri) }
            // The result is delivered right away, and the orphan document is deleted in the
            // background.
            deliver(appContext, key, false, "저장 요청이 만료됐어요. 다시 시도해 주세요.")
            return
        }

        begin(key)
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { writeToDocument(appContext.contentResolver, uri, export.writer) }
            }
            // runCatching catches what the writer throws, so this line is always reached. It runs
            // before delivery, so the host already sees the job as finished when the result
            // arrives.
            end(key)
            result.fold(
                onSuccess = { bitmapsOmitted ->
                    deliver(appContext, key, true, ExportMessages.saved(export.format, bitmapsOmitted))
                },
                onFailure = {
                    // A failed write leaves a dangling document, so remove it.
                    withContext(Dispatchers.IO) { deleteQuietly(appContext.contentResolver, uri) }
                    deliver(appContext, key, false, saveFailureMessage(it))
                },
            )
        }
    }

    /**
     * Stages the file in the app-private exports dir and opens the platform share sheet.
     */
    fun share(
        appContext: Context,
        key: String,
        fileName: String,
        format: ExportFormat,
        writer: suspend (OutputStream) -> Unit,
    ) {
        // A second share on the same key is ignored while any job for it is running.
        // onDocumentChosen has no such check.
        if (isWorking(key)) return
        begin(key)
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                var target: File? = null
                runCatching {
                    val dir = ScanStorage(appContext).exportsDir()
                    val staged = File(dir, fileName).also { target = it }
                    if (staged.exists()) staged.delete()
                    val omitted = staged.outputStream().buffered(BUFFER_SIZE).use { fos ->
                        val out = ExportOutputStream(fos)
                        writer(out)
                        fos.flush()
                        out.skippedImages
                    }
                    staged to omitted
                }.onFailure {
                    // A failed write must not strand a half-written file.
                    target?.delete()
                }
            }
            // The job is marked finished before the share sheet opens, so isWorking is already
            // false when the result is delivered.
            end(key)
            result.fold(
                onSuccess = { (file, omitted) ->
                    try {
                        openShareSheet(appContext, key, file, format)
                        deliver(appContext, key, true, ExportMessages.shared(format, omitted))
                    } catch (_: ActivityNotFoundException) {
                        // No app claims the type.
                        deliver(appContext, key, false, "파일을 공유할 수 있는 앱이 없어요.")
                    } catch (_: RuntimeException) {
                        // Any other runtime failure while building or starting the chooser is
                        // reported instead of crashing the main thread.
                        deliver(appContext, key, false, "공유 창을 열지 못했어요. 다시 시도해 주세요.")
                    }
                },
                onFailure = { deliver(appContext, key, false, shareFailureMessage(it)) },
            )
        }
    }

    private fun openShareSheet(appContext: Context, key: String, file: File, format: ExportFormat) {
        val uri = FileProviders.uriFor(appContext, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = format.mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
            putExtra(Intent.EXTRA_TITLE, file.name)
            // ClipData carries the read grant for the FileProvider URI to the chooser.
            clipData = ClipData(file.name, arrayOf(format.mimeType), ClipData.Item(uri))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "${format.label} 파일 공유").apply {
            // The read grant is also set on the chooser intent itself, not only on the wrapped
            // send intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Start from the live host's Activity if there is one; otherwise start from the
        // application context in a new task.
        val activity = hosts[key]?.context?.let { findActivity(it) }
        // A finishing or destroyed Activity cannot host the chooser, so the application context is
        // used instead.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            activity.startActivity(chooser)
        } else {
            // Starting an Activity from a non-Activity context requires NEW_TASK; without it
            // startActivity throws.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(chooser)
        }
    }

    // endregion

    // region -- plumbing --

    /**
     * Writes through the SAF stream and returns the number of images skipped while
     * writing.
     */
    private suspend fun writeToDocument(
        resolver: ContentResolver,
        uri: Uri,
        writer: suspend (OutputStream) -> Unit,
    ): Int {
        val raw = openForWrite(resolver, uri)
            ?: throw IOException("Could not open the selected document")
        return raw.use { out ->
            val buffered = BufferedOutputStream(out, BUFFER_SIZE)
            val session = ExportOutputStream(buffered)
            writer(session)
            // The buffer is flushed inside use, so a failed write is raised before the
            // skipped-image count is returned.
            buffered.flush()
            session.skippedImages
        }
    }

    /** Prefer `wt`; fall back to `w` for providers that reject content-level truncation. */
    private fun openForWrite(resolver: ContentResolver, uri: Uri): OutputStream? {
        return try {
            // "wt" truncates the document, so a shorter export over an existing file leaves no
            // trailing old bytes. Plain "w" may not truncate on every provider.
            resolver.openOutputStream(uri, "wt")
        } catch (_: FileNotFoundException) {
            resolver.openOutputStream(uri, "w")
        } catch (_: IllegalArgumentException) {
            resolver.openOutputStream(uri, "w")
        } catch (_: UnsupportedOperationException) {
            resolver.openOutputStream(uri, "w")
        }
    }

    private fun deleteQuietly(resolver: ContentResolver, uri: Uri) {
        runCatching { DocumentsContract.deleteDocument(resolver, uri) }
    }

    /**
     * Maps a failed SAF write to a user-facing line. The disk-full case is detected from
     * the messages in the cause chain.
     */
    private fun saveFailureMessage(error: Throwable): String = when {
        isOutOfSpace(error) -> "저장 공간이 부족해서 저장하지 못했어요."
        error is SecurityException -> "이 위치에는 저장할 수 없어요. 다른 폴더를 골라 주세요."
        error is OutOfMemoryError -> "파일이 너무 커서 만들지 못했어요. 범위를 줄여서 다시 시도해 주세요."
        else -> "파일을 저장하지 못했어요. 다시 시도해 주세요."
    }

    private fun shareFailureMessage(error: Throwable): String = when {
        isOutOfSpace(error) -> "저장 공간이 부족해서 공유할 파일을 만들지 못했어요."
        error is OutOfMemoryError -> "파일이 너무 커서 만들지 못했어요. 범위를 줄여서 다시 시도해 주세요."
        else -> "공유할 파일을 만들지 못했어요. 다시 시도해 주세요."
    }

    private fun isOutOfSpace(error: Throwable): Boolean =
        generateSequence(error) { it.cause }
            .take(8)
            .mapNotNull { it.message }
            .any { "ENOSPC" in it || it.contains("No space left", ignoreCase = true) }

    /**
     * Walks ContextWrapper base contexts until an Activity is found, or returns null.
     */
    private fun findActivity(context: Context?): Activity? {
        var c: Context? = context
        while (c != null) {
            if (c is Activity) return c
            // A context that is not a ContextWrapper ends the walk with null.
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    // endregion
}
