package com.velnerio.core.scan

import android.content.Context
import android.net.Uri
import com.velnerio.core.common.ScanStorage
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext

/**
 * 내부 스캔 파이프라인.
 *
 * 사용법 (UI/ViewModel에서):
 *   val prepared = ScanPipeline.importAndEnhance(scanStorage, uri, category)
 *   val file = ScanPipeline.fileForAnalysis(scanStorage, existingPath)
 *
 * 이 객체는 ScanStorage의 suspend 메서드 호출을 위임하거나 조합해주는 얇은
 * 오케스트레이션이다. Context만 있는 호출 측을 위해 공유 ScanStorage 하나를 캐시한다.
 */
object ScanPipeline {
    private const val MSG_IMPORT_FAILED =
        "스캔 이미지를 저장하지 못했어요. 다시 스캔해 주세요."

    @Volatile
    private var cachedStorage: ScanStorage? = null

    /**
     * 원본 가져오기 + 보정본을 한 번에 준비한다.
     * 보정본 생성 실패는 조용히 null로 처리되며 원본 File은 그대로 반환된다.
     *
     * @return PreparedScan. 보정본 생성에 실패했으면 clean == null 이다.
     */
    suspend fun importAndEnhance(
        scanStorage: ScanStorage,
        uri: Uri,
        category: String
    ): PreparedScan {
        val original = importOriginal(scanStorage, uri, category)
        // A failed enhance leaves clean null and does not undo the saved original.
        val clean = enhance(scanStorage, original)
        return PreparedScan(original = original, clean = clean)
    }

    /**
     * 원본만 저장한다. 저장에 실패하거나 저장된 파일이 비어 있으면
     * (빈 파일은 삭제한 뒤) IOException을 던진다.
     */
    suspend fun importOriginal(
        scanStorage: ScanStorage,
        uri: Uri,
        category: String
    ): File {
        val original = try {
            scanStorage.importOriginal(uri, category)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw IOException(MSG_IMPORT_FAILED, error)
        }
        val usable = withContext(Dispatchers.IO) {
            original.isFile && original.length() > 0L
        }
        if (!usable) {
            // The empty file is removed so it is not picked up later. runCatching keeps a failed
            // delete from replacing the IOException below.
            withContext(Dispatchers.IO) { runCatching { original.delete() } }
            throw IOException(MSG_IMPORT_FAILED)
        }
        return original
    }

    /**
     * 이미 저장된 원본을 보정해 clean 파일을 만든다.
     * 보정 실패 시 null 반환(취소는 그대로 전파).
     */
    suspend fun enhance(scanStorage: ScanStorage, original: File): File? {
        return try {
            scanStorage.ensureClean(original.absolutePath)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            null
        }
    }

    /**
     * 경로에서 원본/보정본 쌍을 해석한다.
     *   - 빈 경로 → null.
     *   - original 없음 → clean이 있으면 양쪽 모두 clean, 없으면 null.
     *   - clean 없음 + original 있음 → 원본으로 보정본 생성(실패 시 clean == null).
     *   - 둘 다 있음 → 그대로 사용.
     */
    suspend fun prepare(scanStorage: ScanStorage, path: String): PreparedScan? {
        if (path.isBlank()) return null
        val resolved = withContext(Dispatchers.IO) {
            ScanVersions.resolve(path, ScanVersions::isUsableFile)
        }
        val original = resolved.original?.let(::File)
        val clean = resolved.clean?.let(::File)
        return when {
            // With no original, the clean file stands in for both, so a returned PreparedScan
            // always has an original.
            original == null -> clean?.let { PreparedScan(original = it, clean = it) }
            clean == null -> PreparedScan(
                original = original,
                clean = enhance(scanStorage, original)
            )
            else -> PreparedScan(original = original, clean = clean)
        }
    }

    /**
     * 표시용 경로. 저장소가 표시 경로를 돌려주지 않으면 입력 경로를 그대로 돌려준다.
     */
    suspend fun displayPath(scanStorage: ScanStorage, path: String): String {
        if (path.isBlank()) return path
        return withContext(Dispatchers.IO) {
            scanStorage.displayPath(path) ?: path
        }
    }

    /**
     * 분석 입력용 경로.
     * 보정본이 있으면 그대로, 없으면 스캔 저장소 안의 원본일 때만 보정본을 생성한다.
     * 그 외이거나 생성에 실패하면 입력 경로를 그대로 돌려준다.
     */
    suspend fun cleanPathOrCreate(scanStorage: ScanStorage, path: String): String {
        if (path.isBlank()) return path
        // 이미 유효한 enhanced이면 그대로(재인코딩 금지).
        val resolved = withContext(Dispatchers.IO) {
            ScanVersions.resolve(path, ScanVersions::isUsableFile)
        }
        resolved.clean?.let { return it }
        val original = resolved.original ?: return path // 원본을 찾지 못하면 입력 경로 그대로.
        val managed = withContext(Dispatchers.IO) {
            isManagedScan(scanStorage, File(original))
        }
        // A clean file is generated only for scans inside scansRoot. Outside paths are returned
        // unchanged.
        if (!managed) return path
        val cleaned = enhance(scanStorage, File(original))
        return cleaned?.absolutePath ?: path // 생성 실패 → 입력 경로 폴백.
    }

    /**
     * 분석에 사용할 파일. cleanPathOrCreate가 결정한 경로를 File로 돌려준다.
     */
    suspend fun fileForAnalysis(scanStorage: ScanStorage, imagePath: String): File {
        return File(cleanPathOrCreate(scanStorage, imagePath))
    }

    /** Context만으로 공유 ScanStorage를 얻어 같은 판단을 한다. */
    suspend fun fileForAnalysis(context: Context, imagePath: String): File {
        return fileForAnalysis(storage(context), imagePath)
    }

    /** 앱 전체에서 같은 ScanStorage 인스턴스를 재사용한다(처음 호출 시 생성). */
    suspend fun storage(context: Context): ScanStorage {
        // This is a lock-free fast path. It relies on @Volatile so a storage published under the
        // lock is seen by other threads.
        cachedStorage?.let { return it }
        // Only the application context goes into the process-wide cache, so no Activity is held by
        // it.
        val appContext = context.applicationContext
        return withContext(Dispatchers.IO) {
            synchronized(ScanPipeline) {
                // This is checked again under the lock so two first callers build only one
                // ScanStorage.
                cachedStorage ?: ScanStorage(appContext).also { cachedStorage = it }
            }
        }
    }

    /** 파일이 스캔 저장소 루트 안에 있는지. 경로 해석에 실패하면 false. */
    internal fun isManagedScan(scanStorage: ScanStorage, file: File): Boolean {
        return try {
            // Both sides are canonicalized first, so ".." segments and symlinks are resolved
            // before the containment check.
            ScanVersions.isInside(
                file.canonicalPath,
                scanStorage.scansRoot.canonicalPath
            )
        } catch (ignored: IOException) {
            false
        } catch (ignored: SecurityException) {
            false
        }
    }
}

@Composable
fun rememberScanDisplayPath(imagePath: String?, createIfMissing: Boolean = true): String? {
    val context = LocalContext.current
    val sourcePath = imagePath.orEmpty()
    // Starts as null while the path is resolved, but a blank path gives an empty string, so
    // callers can tell loading apart from no image.
    return produceState<String?>(initialValue = null, sourcePath, createIfMissing) {
        if (sourcePath.isBlank()) {
            value = ""
            return@produceState
        }
        val storage = ScanPipeline.storage(context)
        val paths = withContext(Dispatchers.IO) {
            ScanVersions.resolve(sourcePath, ScanVersions::isUsableFile)
        }
        // Shows the best existing version first, then switches to the newly made clean copy only
        // if its path differs.
        value = paths.best ?: sourcePath
        if (createIfMissing && paths.clean == null && paths.original != null) {
            val ensured = ScanPipeline.cleanPathOrCreate(storage, paths.original)
            if (ensured != value) value = ensured
        }
    }.value
}
