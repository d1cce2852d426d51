/*
 * Builds the FileProvider authority from the app's package name and turns a file into a content
 * URI under it.
 */
package com.velnerio.core.common

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object FileProviders {
    fun authority(context: Context): String = "${context.packageName}.fileprovider"

    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, authority(context), file)
}
