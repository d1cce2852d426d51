/*
 * Packs everything needed to save the visible image into a no-argument function value: the
 * context, the permission launcher, the coroutine scope, the busy-state holder, the name, the
 * prefer-clean flag and the snackbar host. Each invoke forwards all of them unchanged to
 * saveWithPermission.
 */
package com.velnerio.core.scan

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.activity.compose.ManagedActivityResultLauncher

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * The permission launcher takes a String input and reports a Boolean result.
 */
class SaveWithPermissionAction(private val context: Context, private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>, private val visibleFile: File, private val scope: CoroutineScope, private val busyActionDelegate: MutableState<ViewerAction?>, private val displayName: String, private val actionsPreferClean: Boolean, private val snackbarHostState: SnackbarHostState) : () -> Unit {
    override fun invoke() {
        saveWithPermission(context, permissionLauncher, visibleFile, scope, busyActionDelegate, displayName, actionsPreferClean, snackbarHostState)
    }
}
