package com.velnerio.core.scan

/** 스캔 뷰어 액션. */
internal enum class ViewerAction {
    /**
     * The enum is private, so only this file can refer to these actions.
     */
    Share,
    Save,
    Export
}
