package com.velnerio.feature.inventory.model

/**
 * Each sync state carries one fixed Korean label string.
 */
enum class RecordSyncState(val label: String) {
    SENDING("보내는 중"),
    FAILED("보내지 못했어요"),
}
