/*
 * Keeps scanned images under the app's files directory, copies new ones in from content Uris, and
 * removes them. Each original can have a "_clean" JPEG companion, made on demand by ScanEnhancer.
 * Companion jobs, the mutex and the failure memory sit in the companion object, so every instance
 * shares them, including those returned by serverMode. A request for a companion checks for a
 * usable file first, then any remembered failure, and only then joins or starts a job keyed by the
 * clean path. Exported temporary files go to a cache folder that is pruned of anything older than
 * a day.
 */
package com.velnerio.core.common

import android.content.Context
import android.net.Uri
import com.velnerio.core.common.image.ScanEnhancer
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the on-disk lifecycle of scanned image files. Originals live under
 * `filesDir/scans/[<folder>/]<category>/<timestamp>_<uuid8>.<ext>`.
 */
class ScanStorage(
    context: Context,
    /**
     * 별도 스캔 저장소로 격리할 때만 붙이는 폴더명 (예: 서버 모드). 붙으면 파일이
     * filesDir/scans/<folder>/<category>/ 하위로 분리된다. null(기본)이면
     * scans/<category> 를 그대로 쓴다.
     */
    private val categoryFolder: String? = null,
) {
    private val appContext = context.applicationContext
    /**
     * The scans root is created when the instance is built, so later path building can assume it
     * exists.
     */
    val scansRoot = File(appContext.filesDir, "scans").apply { mkdirs() }

    /** filesDir/scans/[<folder>/]<category>, 없으면 생성. */
    fun categoryDir(category: String): File = categoryDirOf(scansRoot, categoryFolder, category).apply { mkdirs() }

    /** 서버 모드용: "server" 격리 폴더를 쓰는 별도 인스턴스. */
    fun serverMode(): ScanStorage =
        if (categoryFolder == SERVER_FOLDER) this else ScanStorage(appContext, SERVER_FOLDER)

    /** Creates the next scan file for the category with a fresh unique name. */
    fun newScanFile(category: String, extension: String = "jpg"): File {
        // Names have second resolution, so two files made in the same second are kept apart only
        // by the random 8-character suffix, as in stamp_ab12cd34.jpg.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val unique = UUID.randomUUID().toString().take(8)
        return File(categoryDir(category), "${stamp}_${unique}.$extension")
    }

    /**
     * Copies the image behind a content Uri into a new scan file and returns it.
     */
    suspend fun importOriginal(uri: Uri, category: String): File = withContext(Dispatchers.IO) {
        // Only PNG and WebP keep their own extension; a null or any other MIME type falls back to
        // jpg.
        val extension = when (appContext.contentResolver.getType(uri)) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val target = newScanFile(category, extension)
        // If the resolver returns no stream, requireNotNull throws before the output stream is
        // opened, so no empty target file is left behind.
        appContext.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "스캔 이미지를 열 수 없어요." }
            target.outputStream().use { output -> input.copyTo(output) }
        }
        target
    }

    fun resolve(path: String): File = File(path)

    fun exists(path: String?): Boolean = !path.isNullOrBlank() && File(path).exists()

    /** Removes a managed scan file and its clean companion, if any. */
    fun delete(path: String?) {
        if (path.isNullOrBlank()) return
        val original = File(path)
        runCatching { original.delete() }
        // Each delete runs in its own runCatching, so a failure on the original does not stop the
        // companion delete; takeIf skips a second delete when the path is itself a clean file.
        runCatching { cleanFileFor(original).takeIf { it != original }?.delete() }
    }

    /** 원본 파일에 대응하는 _clean 사본 파일(<base>_clean.jpg). 아직 없을 수 있음. */
    fun cleanFileFor(original: File): File = cleanFileOf(original)

    fun displayPath(path: String?): String? {
        if (path.isNullOrBlank()) return path
        val clean = cleanFileFor(File(path))
        // The clean path is used only when it is a non-empty file; otherwise the original path is
        // shown.
        return clean.path.takeIf { isUsable(clean) } ?: path
    }

    /**
     * Returns the usable clean copy for [path], creating it if missing. Null when it cannot
     * be made or an earlier attempt failed for the same unchanged original.
     */
    suspend fun ensureClean(path: String?): File? {
        if (path.isNullOrBlank()) return null
        val original = File(path)
        val clean = cleanFileFor(original)
        // A path that already ends in _clean has nothing to generate and is returned only if
        // usable.
        if (clean == original) return withContext(Dispatchers.IO) { original.takeIf { isUsable(it) } }

        val state = withContext(Dispatchers.IO) {
            when {
                isUsable(clean) -> CleanState.READY
                // A remembered failure blocks a retry only while the original's size:mtime
                // signature is unchanged; once the original is rewritten, the state becomes
                // MISSING and generation is tried again.
                failedSignatures[clean.path]?.let { it == signatureOf(original) } == true -> CleanState.FAILED
                else -> CleanState.MISSING
            }
        }
        return when (state) {
            CleanState.READY -> clean
            CleanState.FAILED -> null
            else -> cleanJob(original, clean).await()
        }
    }

    /** 임시 파일 저장소 — cache/exports. 24시간 지난 건 정리. */
    fun exportsDir(): File {
        val dir = File(appContext.cacheDir, "exports").apply { mkdirs() }
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        // listFiles is null when the folder can't be read, and then nothing is pruned.
        dir.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
        return dir
    }

    companion object {
        const val CLEAN_SUFFIX = "_clean"
        const val SERVER_FOLDER = "server"

        /**
         * One mutex for all instances, so at most one enhancement runs at a time across the
         * process.
         */
        private val cleanLock = Mutex()
        /**
         * The SupervisorJob keeps one failed clean job from cancelling the others.
         */
        private val cleanScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        /**
         * Read and written only inside synchronized(cleanJobs).
         */
        private val cleanJobs = HashMap<String, Deferred<File?>>()

        /**
         * Maps a clean path to the signature of the original that failed; the shown code never
         * removes entries.
         */
        private val failedSignatures = ConcurrentHashMap<String, String>()

        fun categoryDirOf(root: File, folder: String?, category: String): File =
            if (folder.isNullOrBlank()) File(root, category) else File(File(root, folder), category)

        /**
         * True for a directory shaped like scans/server/<category>.
         */
        fun isServerModeDir(dir: File): Boolean =
            dir.parentFile?.name == SERVER_FOLDER && dir.parentFile?.parentFile?.name == "scans"

        private fun cleanJob(original: File, clean: File): Deferred<File?> = synchronized(cleanJobs) {
            cleanJobs[clean.path]?.let { return it }
            // The job starts lazily so that its map entry and completion handler are in place
            // before it can finish; an early finish could otherwise leave a stale entry.
            val created = cleanScope.async(start = CoroutineStart.LAZY) {
                createClean(original, clean)
            }
            cleanJobs[clean.path] = created
            created.invokeOnCompletion {
                synchronized(cleanJobs) {
                    // The identity check removes only this job's own entry, never a newer job
                    // stored under the same path.
                    if (cleanJobs[clean.path] === created) cleanJobs.remove(clean.path)
                }
            }
            created.start()
            created
        }

        private suspend fun createClean(original: File, clean: File): File? = cleanLock.withLock {
            // State is checked again under the lock because an earlier queued job may have written
            // the clean file meanwhile.
            val state = withContext(Dispatchers.IO) {
                when {
                    isUsable(clean) -> CleanState.READY
                    original.isFile -> CleanState.MISSING
                    else -> CleanState.NO_ORIGINAL
                }
            }
            when (state) {
                CleanState.READY -> clean
                CleanState.NO_ORIGINAL -> null
                CleanState.FAILED -> null
                CleanState.MISSING -> {
                    val signature = withContext(Dispatchers.IO) { signatureOf(original) }
                    if (failedSignatures[clean.path] == signature) {
                        null
                    } else {
                        val result = ScanEnhancer.enhance(original, clean)
                        if (result.isFailure) {
                            // The failure is recorded with the signature taken before enhancing,
                            // so ensureClean returns null until the original changes.
                            failedSignatures[clean.path] = signature
                            null
                        } else {
                            result.getOrNull()
                        }
                    }
                }
            }
        }

        /**
         * For example, 204800 bytes last modified at 1700000000000 ms gives
         * "204800:1700000000000".
         */
        private fun signatureOf(file: File): String =
            "${file.length()}:${file.lastModified()}"

        /** 스캔 파일명에서 확장자를 뗀 base 에 "_clean.jpg" 를 붙인 경로. 이미 _clean 이면 그대로. */
        fun cleanFileOf(original: File): File {
            // Example: a_1.png maps to a_1_clean.jpg, while a_clean.jpg maps to itself; the
            // companion is always .jpg, whatever the original's extension.
            val base = original.nameWithoutExtension
            if (base.endsWith(CLEAN_SUFFIX)) return original
            val parent = original.parentFile
            val name = "$base$CLEAN_SUFFIX.jpg"
            return if (parent != null) File(parent, name) else File(name)
        }

        /**
         * Only the name without its extension is checked, so x_clean.png also counts.
         */
        fun isCleanFile(file: File): Boolean =
            file.nameWithoutExtension.endsWith(CLEAN_SUFFIX)

        /**
         * A zero-byte file counts as absent, so an empty clean file is generated again.
         */
        private fun isUsable(file: File): Boolean =
            file.isFile && file.length() > 0L

        private enum class CleanState { READY, MISSING, NO_ORIGINAL, FAILED }
    }
}
