package com.velnerio.feature.contract.data

/**
 * 계약 행의 전송 상태.
 */
enum class ContractSyncState(val label: String) {
    /**
     * syncState on ContractRecord is nullable, and null means neither of these states.
     */
    SENDING("보내는 중"),
    FAILED("보내지 못했어요"),
}
