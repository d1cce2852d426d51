/*
 * Constant keys share the contract.saved prefix, and each must stay distinct so returned values do
 * not overwrite one another.
 */
package com.velnerio.feature.contract

/**
 * 保存合同后回传结果所用的 key。
 */
internal object ContractNavResults {
    const val SAVED_CONTRACT_ID = "contract.saved.id"
    const val SAVED_MEMBER_ANCHOR_ID = "contract.saved.anchor"
    const val SAVED_CONTRACT_NAME = "contract.saved.name"
    const val SAVED_BATCH_COUNT = "contract.saved.batch_count"
}
