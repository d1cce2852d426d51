package com.velnerio.core.scan

/** 스캔 뷰어 액션. */
internal enum class ViewerAction {
    /**
     * The enum is internal, so any file of this module can refer to these actions (ScanImageViewer
     * and the action classes beside it in core/scan do).
     */
    Share,
    Save,
    Export
}
