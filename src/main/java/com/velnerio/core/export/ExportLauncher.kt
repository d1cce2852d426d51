package com.velnerio.core.export

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import java.io.OutputStream
import java.util.UUID

/**
 * Feature-agnostic SAF "save as" launcher. The writer receives an [OutputStream], so callers
 * never touch Context themselves.
 */
interface ExportLauncher {
    /** True while an export is in progress. */
    val isWorking: Boolean get() = false

    /** Opens the system "save as" prompt. Failures to launch it (no handler app, launcher not
     *  ready) are delivered as a failed result. */
    fun saveAs(fileName: String, format: ExportFormat, writer: suspend (OutputStream) -> Unit)

    /** Hands the export to the share flow instead of the "save as" prompt. */
    fun share(fileName: String, format: ExportFormat, writer: suspend (OutputStream) -> Unit)
}

/** Host-scope launcher that reports results through [onResult]; its session key is saved
 *  across recreation. */
@Composable
fun rememberExportLauncher(onResult: (success: Boolean, message: String) -> Unit): ExportLauncher {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Saved across recreation so a document result arriving after recreation still reaches the
    // same session.
    val key = rememberSaveable { "export-${UUID.randomUUID()}" }
    // The host lambda always calls the newest onResult without re-attaching on every
    // recomposition.
    val latestOnResult = rememberUpdatedState(onResult)

    // Bind/unbind this composition as the delivery host, per host instance.
    DisposableEffect(key, context) {
        // A new host is attached whenever the key or context changes. Detach names this exact
        // instance.
        val host = ExportHost(context) { success, message ->
            latestOnResult.value(success, message)
        }
        ExportSessions.attach(key, host)
        onDispose { ExportSessions.detach(key, host) }
    }

    // The application context outlives the activity, so late results can still be handled.
    val contract = remember { CreateDocumentContract() }
    // Uses the application context, so the result is still handled if the activity has gone.
    val documentLauncher = rememberLauncherForActivityResult(contract) { uri ->
        ExportSessions.onDocumentChosen(applicationContext, key, uri)
    }

    // Rebuilt only when the key, the registered launcher or the application context changes.
    return remember(key, documentLauncher, applicationContext) {
        DefaultExportLauncher(
            key = key,
            appContext = applicationContext,
            documentLauncher = documentLauncher,
        )
    }
}
