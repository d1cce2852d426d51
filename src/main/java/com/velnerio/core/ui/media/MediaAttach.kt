/*
 * Wraps the system photo picker in a composable launcher reporting one chosen item, classed as
 * video by its MIME type.
 */
package com.velnerio.core.ui.media

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Photo Picker 로 사진/동영상 하나를 고르는 런처를 만든다. 반환값을 호출하면 pick 이 열린다. */
@Composable
fun rememberMediaPicker(allowVideo: Boolean = true, onPicked: (Uri, isVideo: Boolean) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Keeps the once-registered result callback calling the latest onPicked after recomposition.
    val callback = rememberUpdatedState(onPicked)
    // A cancelled pick gives null and is ignored; an unknown MIME type counts as image.
    val launcher = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        uri?.let { callback.value(it, (context.contentResolver.getType(it) ?: "").startsWith("video/")) }
    }
    return {
        launcher.launch(PickVisualMediaRequest(if (allowVideo) PickVisualMedia.ImageAndVideo else PickVisualMedia.ImageOnly))
    }
}
