/*
 * Bundles the export inputs into a no-argument function value that can be handed around as a click
 * handler. Each call of invoke passes the same captured file, callback, launcher, name, flag and
 * busy-state holder to export.
 */
package com.velnerio.core.scan

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import java.io.File

/**
 * The launcher takes a String input and yields a nullable Uri. The busy-state holder is shared
 * Compose state that export receives as is.
 */
class ExportImageAction(private val visibleFile: File, private val onExport: (() -> Unit)?, private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>, private val displayName: String, private val actionsPreferClean: Boolean, private val busyActionDelegate: MutableState<ViewerAction?>) : () -> Unit {
    override fun invoke() {
        export(visibleFile, onExport, exportLauncher, displayName, actionsPreferClean, busyActionDelegate)
    }
}
