/*
 * Holds the same captured inputs as ExportImageAction, and its invoke body is identical, so both
 * classes lead to the same export call. Each call forwards the file, callback, launcher, name,
 * flag and busy-state holder unchanged.
 */
package com.velnerio.core.scan

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import java.io.File

class ExportImageAltAction(private val visibleFile: File, private val onExport: (() -> Unit)?, private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>, private val displayName: String, private val actionsPreferClean: Boolean, private val busyActionDelegate: MutableState<ViewerAction?>) : () -> Unit {
    override fun invoke() {
        export(visibleFile, onExport, exportLauncher, displayName, actionsPreferClean, busyActionDelegate)
    }
}
