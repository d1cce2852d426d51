/*
 * Runs after a target document has been picked. The image is written there on the caller's
 * coroutine, the shared busy state is reset, and a snackbar message reports the result.
 */
package com.velnerio.core.scan

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.velnerio.core.ui.components.BannerTone

import java.io.File

import kotlinx.coroutines.CoroutineScope

// Writes the image to the chosen document, clears the busy state and reports the outcome.
class ExportResultHandler(private val context: Context, private val file: File, private val target: Uri, private val actionsPreferClean: Boolean, private val busyActionDelegate: MutableState<ViewerAction?>, private val scope: CoroutineScope, private val snackbarHostState: SnackbarHostState) {
    suspend fun export() {
        // exportToUri returns a Result, so failures arrive here as a value rather than a thrown
        // exception.
        val export = ImageActions.exportToUri(context, file, target, actionsPreferClean)
        // The busy state is cleared before the outcome is checked, so it returns to null on both
        // success and failure.
        busyActionDelegate.value = null
        val error = export.exceptionOrNull()
        if (error == null) {
            showMessage(scope, snackbarHostState, "파일로 내보냈어요", BannerTone.Success)
        } else {
            // The message is shown only for an ImageActionException. Any other exception type, or
            // one whose message is null, falls back to the generic failure text.
            val imageActionException = error as? ImageActionException
            showMessage(scope, snackbarHostState, imageActionException?.message ?: "파일로 내보내지 못했어요.", BannerTone.Error)
        }
    }
}
