/*
 * Identical to ShareImageAction in its captured values and its invoke, so both classes make the
 * same share call.
 */
package com.velnerio.core.scan

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class ShareImageAltAction(private val visibleFile: File, private val scope: CoroutineScope, private val busyActionDelegate: MutableState<ViewerAction?>, private val context: Context, private val actionsPreferClean: Boolean) : () -> Unit {
    override fun invoke() {
        share(visibleFile, scope, busyActionDelegate, context, actionsPreferClean)
    }
}
