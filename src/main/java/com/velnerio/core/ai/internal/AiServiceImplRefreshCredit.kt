/*
 * Checks credit for each given provider concurrently and returns the results in input order.
 */
package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.CreditStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun AiServiceImpl.refreshCreditIfStale(
    stale: List<AiProvider>,
): List<AiResult<CreditStatus>> = coroutineScope {
    // awaitAll keeps list order, and one throwing check cancels the rest.
    stale.map { provider -> async { checkCredit(provider) } }.awaitAll()
}
