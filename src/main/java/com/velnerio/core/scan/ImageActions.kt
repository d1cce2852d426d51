package com.velnerio.core.scan

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.velnerio.core.common.FileProviders
import com.velnerio.core.common.ScanStorage
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 스캔 결과 이미지의 내보내기 작업(갤러리 저장 · 시스템 공유 · 선택 위치로 내보내기)을
 * 한 곳에서 처리한다.
 *
 * 작업은 [preferClean]이 참이면 정리본(없으면 만들고, 만들 수 없으면 원본)을 기준으로
 * 동작하며, 입력 파일은 수정하지 않는다.
 */
object ImageActions {

    const val GALLERY_FOLDER = "FLEX HELPER"
    const val LEGACY_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE

    private const val MSG_SAVE_FAILED =
        "갤러리에 저장하지 못했어요. 저장 공간을 확인한 뒤 다시 시도해 주세요."
    private const val MSG_EXPORT_FAILED =
        "파일로 내보내지 못했어요. 저장할 위치를 확인한 뒤 다시 시도해 주세요."
    private const val MSG_PERMISSION =
        "사진을 저장하려면 저장 권한을 허용해 주세요."
    private const val MSG_MISSING = "스캔 이미지를 찾을 수 없어요."

    /**
     * 갤러리 저장에 필요한 저장소 권한이 아직 허용되지 않았는지 반환한다.
     *
     * Android 10 이상에서는 MediaStore의 범위 저장소를 사용하므로 언제나 `false`이고,
     * Android 9 이하에서만 [LEGACY_STORAGE_PERMISSION]을 확인한다.
     */
    fun needsStoragePermission(context: Context): Boolean {
        // On Android 10 and later, saving goes through MediaStore with RELATIVE_PATH, which needs
        // no storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false
        return ContextCompat.checkSelfPermission(
            context,
            LEGACY_STORAGE_PERMISSION,
        ) != PackageManager.PERMISSION_GRANTED
    }

    /** [file]의 확장자로 MIME 타입을 결정한다. */
    fun mimeTypeOf(file: File): String =
        FileNames.mimeTypeForExtension(file.extension)

    /**
     * 이미지를 기기 사진 앱의 [GALLERY_FOLDER] 폴더에 저장한다.
     *
     * Android 10 이상에서는 범위 저장소 MediaStore API를, 그 이하에서는 공용 그림 폴더에
     * 직접 기록한다. [preferClean]이 참이면 정리본을 우선한다.
     *
     * IO 디스패처에서 실행되며 실패를 [Result]로 돌려준다(취소만 전파한다).
     */
    suspend fun saveToGallery(
        context: Context,
        imageFile: File,
        displayName: String,
        preferClean: Boolean = true,
    ): Result<Uri> = withContext(Dispatchers.IO) {
        try {
            val source = sourceFile(context, imageFile, preferClean, createClean = true)
            if (!source.isFile) {
                throw ImageActionException(MSG_MISSING)
            }
            val mime = mimeTypeOf(source)
            val fileName = FileNames.galleryFileName(
                displayName,
                FileNames.extensionForMime(mime),
            )
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveScoped(context.applicationContext, source, fileName, mime)
            } else {
                saveLegacy(context.applicationContext, source, fileName, mime)
            }
            Result.success(uri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ImageActionException) {
            Result.failure(e)
        } catch (e: SecurityException) {
            Result.failure(ImageActionException(MSG_PERMISSION, e))
        } catch (e: Throwable) {
            Result.failure(ImageActionException(MSG_SAVE_FAILED, e))
        }
    }

    /**
     * 시스템 공유 창을 연다. 호출한 스레드에서 바로 실행되므로 정리본을 새로 만들지 않고
     * 이미 있는 정리본만 사용한다.
     */
    fun share(
        context: Context,
        imageFile: File,
        chooserTitle: String = "스캔 이미지 공유",
        preferClean: Boolean = true,
    ) {
        val source = if (preferClean) {
            // IO를 피하기 위해 검증된 기존 정리본만 사용한다(없으면 원본으로 대체).
            existingCleanOrSelf(imageFile)
        } else {
            imageFile
        }
        val exists = source.isFile
        // A URI is requested only for an existing file. A missing file therefore reports "not
        // found" rather than "cannot share".
        val uri = if (exists) shareableUri(context, source) else null
        startShare(context, source, exists, uri, chooserTitle)
    }

    /**
     * [share]와 같지만 파일 준비는 IO 디스패처에서 수행해
     * 메인 스레드를 막지 않는다.
     */
    suspend fun shareScan(
        context: Context,
        imageFile: File,
        chooserTitle: String = "스캔 이미지 공유",
        preferClean: Boolean = true,
    ) {
        // Resolving, creating the clean copy and the FileProvider copy fallback all touch disk, so
        // they run here. startShare then only receives values and does no file access.
        val (source, exists, uri) = withContext(Dispatchers.IO) {
            val source = sourceFile(context, imageFile, preferClean, createClean = true)
            val exists = source.isFile
            Triple(source, exists, if (exists) shareableUri(context, source) else null)
        }
        // The chooser and the toasts must run on the main thread. `immediate` skips a second
        // dispatch when the caller is already there.
        withContext(Dispatchers.Main.immediate) {
            startShare(context, source, exists, uri, chooserTitle)
        }
    }

    /**
     * 이미지를 사용자가 선택한 [target] URI에 씁니다.
     *
     * [preferClean]이 참이면 정리본을 사용하고, 정리본이 없으면 만들어 사용합니다.
     *
     * IO 디스패처에서 실행되며, 실패를 [Result]로 반환합니다(취소만 전파).
     */
    suspend fun exportToUri(
        context: Context,
        imageFile: File,
        target: Uri,
        preferClean: Boolean = true,
    ): Result<Uri> = withContext(Dispatchers.IO) {
        try {
            val source = sourceFile(context, imageFile, preferClean, createClean = true)
            if (!source.isFile) {
                throw ImageActionException(MSG_MISSING)
            }
            // Mode "wt" truncates the target. Writing a smaller image over an existing document
            // then leaves none of the old trailing bytes.
            val stream = context.applicationContext.contentResolver
                .openOutputStream(target, "wt")
                ?: throw ImageActionException(MSG_EXPORT_FAILED)
            stream.use { output ->
                source.inputStream().use { input ->
                    input.copyTo(output)
                }
            }
            Result.success(target)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ImageActionException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(ImageActionException(MSG_EXPORT_FAILED, e))
        }
    }

    /**
     * [exportToUri]에 제안할 기본 문서 이름을 반환합니다. [preferClean]이면 확장자는
     * `jpg`이고, 아니면 [imageFile]의 MIME 타입에 따라 정해집니다.
     */
    fun suggestedFileName(
        displayName: String,
        imageFile: File,
        preferClean: Boolean = true,
    ): String {
        // No file is read here. The clean copy is neither resolved nor created, and the other
        // branch looks only at the extension.
        val extension = if (preferClean) "jpg"
        else FileNames.extensionForMime(mimeTypeOf(imageFile))
        return FileNames.galleryFileName(displayName, extension)
    }

    /**
     * 작업에 사용할 파일을 돌려준다. [preferClean]이 참이면 정리본을 우선하고,
     * 정리본이 아직 없으면 [createClean]이 참이고 원본을 알 때 만들어 쓰며,
     * 그렇지 않으면 [imageFile]을 그대로 쓴다.
     */
    private suspend fun sourceFile(
        context: Context,
        imageFile: File,
        preferClean: Boolean,
        createClean: Boolean,
    ): File {
        if (!preferClean) return imageFile
        val versions = ScanVersions.resolve(imageFile.path, ScanVersions::isUsableFile)
        val clean = versions.clean
        if (clean != null) return File(clean)
        val original = versions.original
        // A clean copy can only be made from a known original. Without one, or when creation is
        // not allowed, the input file is used unchanged.
        if (original == null || !createClean) return imageFile
        val storage = ScanPipeline.storage(context)
        return File(ScanPipeline.cleanPathOrCreate(storage, original))
    }

    /** 이미 존재하는 정리본만 사용하고, 없으면 원본을 그대로 돌려준다. */
    private fun existingCleanOrSelf(imageFile: File): File {
        val cleanPath = ScanVersions.cleanPathFor(imageFile.path)
        // When the clean path equals the input path there is no separate clean file to check, and
        // the input is used.
        if (cleanPath != imageFile.path) {
            try {
                if (ScanVersions.isUsableFile(cleanPath)) return File(cleanPath)
            } catch (_: SecurityException) {
                // 접근 불가능한 후보는 정리본으로 사용하지 않는다.
            }
        }
        return imageFile
    }

    /** [imageFile]에 대해 시스템 공유 창을 연다. 실패하면 토스트로 알린다. */
    private fun startShare(
        context: Context,
        imageFile: File,
        exists: Boolean,
        uri: Uri?,
        chooserTitle: String,
    ) {
        if (!exists) {
            toast(context, "공유할 이미지를 찾을 수 없어요.")
            return
        }
        if (uri == null) {
            toast(context, "이미지를 공유할 수 없어요.")
            return
        }
        val mime = mimeTypeOf(imageFile)
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // 수신 앱이 URI를 읽을 수 있도록 clipData와 읽기 권한을 함께 넘긴다.
            clipData = ClipData(
                imageFile.name,
                arrayOf(mime),
                ClipData.Item(uri),
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(sendIntent, chooserTitle).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (context.findActivity() == null) {
                // 비(非) Activity 컨텍스트는 FLAG_ACTIVITY_NEW_TASK가 필요하다.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        try {
            context.startActivity(chooser)
        } catch (_: ActivityNotFoundException) {
            toast(context, "공유할 수 있는 앱이 없어요.")
        } catch (_: Throwable) {
            toast(context, "공유 화면을 열지 못했어요.")
        }
    }

    /** FileProvider URI를 가져오되, FileProvider가 거부한 파일은 내보내기 폴더로 복사해 대체한다. */
    private fun shareableUri(context: Context, imageFile: File): Uri? = try {
        FileProviders.uriFor(context, imageFile)
    } catch (_: IllegalArgumentException) {
        // FileProvider 경로 밖의 파일은 내보내기 폴더로 복사한 뒤 그 URI를 쓴다.
        try {
            val exportsDir = ScanStorage(context).exportsDir()
            val exportFile = File(exportsDir, imageFile.name)
            // The copy is named after the source file, so an earlier export with the same name is
            // overwritten. Any failure here ends as a null URI and the "cannot share" toast.
            imageFile.copyTo(exportFile, overwrite = true)
            FileProviders.uriFor(context, exportFile)
        } catch (_: Throwable) {
            null
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Android 10 이상용: MediaStore에 `IS_PENDING` 행을 만들고 내용을 쓴 뒤
     * `IS_PENDING`을 0으로 돌려 행을 보이게 한다. 쓰기가 실패하면 만든 행을 지운다.
     */
    private fun saveScoped(
        context: Context,
        source: File,
        fileName: String,
        mime: String,
    ): Uri {
        val resolver = context.contentResolver
        val image = MediaStore.Images.Media.getContentUri("external_primary")
        val now = System.currentTimeMillis()
        val pending = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + GALLERY_FOLDER,
            )
            put(MediaStore.Images.Media.DATE_TAKEN, now)
            // The row stays pending until the bytes are written, so a half-written image is not
            // published as finished.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(image, pending)
            ?: throw ImageActionException(MSG_SAVE_FAILED)
        try {
            val stream = resolver.openOutputStream(uri)
                ?: throw java.io.IOException("no output stream")
            stream.use { output ->
                source.inputStream().use { input ->
                    input.copyTo(output)
                }
            }
            val publish = ContentValues().apply {
                put(MediaStore.Images.Media.IS_PENDING, 0)
            }
            resolver.update(uri, publish, null, null)
            return uri
        } catch (e: Throwable) {
            // 분리된 pending 행을 남기지 않도록 부분 기록된 MediaStore URI를 제거한다.
            try {
                resolver.delete(uri, null, null)
            } catch (_: Throwable) {
                // 위의 예외를 삼키지 않도록 정리 실패는 무시한다.
            }
            // The original exception is rethrown. saveToGallery then maps a SecurityException to
            // the permission message and everything else to the save-failed message.
            throw e
        }
    }

    /**
     * Android 9 이하용: 공용 그림 폴더에 직접 기록한다.
     * 저장소 쓰기 권한이 없으면 [ImageActionException]을 던진다.
     */
    private fun saveLegacy(
        context: Context,
        source: File,
        fileName: String,
        mime: String,
    ): Uri {
        if (needsStoragePermission(context)) {
            throw ImageActionException(MSG_PERMISSION)
        }
        @Suppress("DEPRECATION")
        val pictures = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES,
        )
        val dir = File(pictures, GALLERY_FOLDER)
        // This fails only when the folder is missing and cannot be created. An existing folder is
        // reused.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw ImageActionException(MSG_SAVE_FAILED)
        }
        val target = uniqueFile(dir, fileName)
        try {
            source.inputStream().use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Throwable) {
            // 부분 기록된 파일을 공용 폴더에 남기지 않는다.
            try {
                target.delete()
            } catch (_: Throwable) {
                // 위의 예외를 삼키지 않도록 정리 실패는 무시한다.
            }
            throw e
        }
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DATA, target.absolutePath)
            put(MediaStore.Images.Media.DISPLAY_NAME, target.name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            // DATE_ADDED and DATE_MODIFIED are stored in seconds, while DATE_TAKEN is in
            // milliseconds. For example, now = 12_345 ms gives 12.
            put(MediaStore.Images.Media.DATE_ADDED, now / 1000L)
            put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000L)
            put(MediaStore.Images.Media.DATE_TAKEN, now)
        }
        val inserted = try {
            context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values,
            )
        } catch (_: Throwable) {
            null
        }
        if (inserted != null) return inserted

        // MediaStore 등록에 실패하면 미디어 스캐너로 파일을 알리고 파일 URI를 돌려준다.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(target.absolutePath),
            arrayOf(mime),
            null,
        )
        // scanFile runs asynchronously with no callback. The file URI returned here points at a
        // file that is already fully written, even before the scan finishes.
        return Uri.fromFile(target)
    }

    /** [dir] 아래에 아직 존재하지 않는 파일 이름을 돌려준다. */
    private fun uniqueFile(dir: File, fileName: String): File {
        val first = File(dir, fileName)
        if (!first.exists()) return first
        // A name with no dot keeps its whole text as the base and falls back to "jpg". For
        // example, "scan" gives "scan_2.jpg", and "scan.png" gives "scan_2.png", then
        // "scan_3.png".
        val base = fileName.substringBeforeLast('.')
        val extension = fileName.substringAfterLast('.', "jpg")
        // Numbering starts at 2 because the unnumbered name counts as the first copy.
        var index = 2
        var candidate = File(dir, "${base}_$index.$extension")
        while (candidate.exists()) {
            index++
            candidate = File(dir, "${base}_$index.$extension")
        }
        return candidate
    }

    private fun toast(context: Context, message: String) {
        try {
            // Showing a toast can throw, for example on a thread without a Looper. A failed notice
            // must not turn into a crash of the share or save path.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
            // 토스트를 띄울 수 없는 상황이면 무시한다.
        }
    }
}
