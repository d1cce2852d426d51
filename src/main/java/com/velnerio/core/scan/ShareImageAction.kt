/*
 * Captures the file, scope, busy-state holder, context and prefer-clean flag as a no-argument
 * function value. Each invoke forwards them unchanged to share.
 */
package com.velnerio.core.scan

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class ShareImageAction(private val visibleFile: File, private val scope: CoroutineScope, private val busyActionDelegate: MutableState<ViewerAction?>, private val context: Context, private val actionsPreferClean: Boolean) : () -> Unit {
    override fun invoke() {
        share(visibleFile, scope, busyActionDelegate, context, actionsPreferClean)
    }
}
