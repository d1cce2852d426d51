/*
 * Models one media attachment's lifecycle: idle, preparing with progress, ready, or failed.
 */
package com.velnerio.core.ui.media

/** 미디어 첨부 진행 상태. */
sealed interface AttachState {
    data object Idle : AttachState
    data class Preparing(val isVideo: Boolean, val progress: Float) : AttachState
    data class Ready(val media: PreparedMedia) : AttachState
    data class Failed(val message: String) : AttachState
}
