/*
 * Thumbnail load state: loading, ready with its file, or failed.
 */
package com.velnerio.core.ui.components

import java.io.File

sealed interface LoadedThumb {
    data object Loading : LoadedThumb
    data class Ready(val file: File) : LoadedThumb
    data object Failed : LoadedThumb
}
