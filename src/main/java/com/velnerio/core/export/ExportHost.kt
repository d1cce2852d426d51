package com.velnerio.core.export

import android.content.Context

/** Binds a composition session to the callback that receives export results. */
internal class ExportHost(
    val context: Context,
    val onResult: (success: Boolean, message: String) -> Unit,
)
