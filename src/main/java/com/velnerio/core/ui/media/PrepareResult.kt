/*
 * Outcome of preparing media: the prepared file, or a failure reason.
 */
package com.velnerio.core.ui.media

sealed interface PrepareResult {
    data class Ok(val media: PreparedMedia) : PrepareResult
    data object TooLarge : PrepareResult
    data object TooLong : PrepareResult
    data object Failed : PrepareResult
}
