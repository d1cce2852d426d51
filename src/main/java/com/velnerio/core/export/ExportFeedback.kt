package com.velnerio.core.export

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.launch

/** Shows an export result banner whose tone is derived from the outcome and message. */
suspend fun SnackbarHostState.showExportResult(
    success: Boolean,
    message: String,
): SnackbarResult = showFlexSnackbar(message, ExportMessages.toneOf(success, message))

/** Host-scope launcher wired to the shared [SnackbarHostState]. */
@Composable
fun rememberExportLauncher(snackbarHostState: SnackbarHostState): ExportLauncher {
    val scope = rememberCoroutineScope()
    // showExportResult suspends but the callback does not, so each result launches into the
    // composition's scope and is cancelled if the composition leaves.
    return rememberExportLauncher { success, message ->
        scope.launch { snackbarHostState.showExportResult(success, message) }
    }
}
