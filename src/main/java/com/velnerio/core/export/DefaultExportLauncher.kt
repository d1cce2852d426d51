/*
 * Runs "save as" exports by storing the writer as a pending export under the session key and then
 * opening the system create-document prompt with a built file name and MIME type. If the launch
 * throws, the pending entry is removed and a failed result with a message is delivered instead.
 * Sharing skips the prompt and passes everything to ExportSessions.
 */
package com.velnerio.core.export

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import java.io.OutputStream

/** Runtime implementation of [ExportLauncher], backed by [ExportSessions] under [key]. */
internal class DefaultExportLauncher(
    private val key: String,
    private val appContext: Context,
    private val documentLauncher: ActivityResultLauncher<CreateDocumentRequest>,
) : ExportLauncher {

    override val isWorking: Boolean
        get() = ExportSessions.isWorking(key)

    override fun saveAs(fileName: String, format: ExportFormat, writer: suspend (OutputStream) -> Unit) {
        val finalName = ExportFileNames.build(fileName, format)
        // Stored before launching, and both catch branches take it back, so a prompt that never
        // opened leaves no pending export under key.
        ExportSessions.putPending(key, PendingExport(format, writer))
        try {
            documentLauncher.launch(CreateDocumentRequest(finalName, format.mimeType))
        } catch (e: ActivityNotFoundException) {
            ExportSessions.takePending(key)
            ExportSessions.deliver(appContext, key, false, "파일을 저장할 앱을 찾지 못했어요. 공유하기로 보내 주세요.")
        } catch (e: IllegalStateException) {
            ExportSessions.takePending(key)
            ExportSessions.deliver(appContext, key, false, "지금은 저장할 수 없어요. 잠시 후 다시 시도해 주세요.")
        }
    }

    override fun share(fileName: String, format: ExportFormat, writer: suspend (OutputStream) -> Unit) {
        ExportSessions.share(appContext, key, ExportFileNames.build(fileName, format), format, writer)
    }
}
