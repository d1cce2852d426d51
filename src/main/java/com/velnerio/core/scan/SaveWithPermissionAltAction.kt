/*
 * Holds the same eight captured values as SaveWithPermissionAction, in the same order, and its
 * invoke makes the identical saveWithPermission call. Either class can therefore be used where a
 * no-argument save handler is expected.
 */
package com.velnerio.core.scan

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope

class SaveWithPermissionAltAction(private val context: Context, private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>, private val visibleFile: File, private val scope: CoroutineScope, private val busyActionDelegate: MutableState<ViewerAction?>, private val displayName: String, private val actionsPreferClean: Boolean, private val snackbarHostState: SnackbarHostState) : () -> Unit {
    override fun invoke() {
        saveWithPermission(context, permissionLauncher, visibleFile, scope, busyActionDelegate, displayName, actionsPreferClean, snackbarHostState)
    }
}
