/*
 * Runs completeOne for an id and discards any thrown exception.
 */
package com.velnerio.feature.contract.server

/** 完成一单，忽略失败。 */
internal suspend fun ServerContractStore.completeOneQuietly(id: Long) {
    runCatching { completeOne(id) }
}
