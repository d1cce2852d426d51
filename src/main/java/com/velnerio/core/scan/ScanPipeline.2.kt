package com.velnerio.core.scan

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberScanDisplayPath(imagePath: String?, createIfMissing: Boolean = true): String? {
    val context = LocalContext.current
    val sourcePath = imagePath.orEmpty()
    // Starts as null while the path is resolved, but a blank path gives an empty string, so
    // callers can tell loading apart from no image.
    return produceState<String?>(initialValue = null, sourcePath, createIfMissing) {
        if (sourcePath.isBlank()) {
            value = ""
            return@produceState
        }
        val storage = ScanPipeline.storage(context)
        val paths = withContext(Dispatchers.IO) {
            ScanVersions.resolve(sourcePath, ScanVersions::isUsableFile)
        }
        // Shows the best existing version first, then switches to the newly made clean copy only
        // if its path differs.
        value = paths.best ?: sourcePath
        if (createIfMissing && paths.clean == null && paths.original != null) {
            val ensured = ScanPipeline.cleanPathOrCreate(storage, paths.original)
            if (ensured != value) value = ensured
        }
    }.value
}
