/*
 * Passes an InitialItem list through toImmutable and returns the result as a read-only List.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object InitialItemListToImmutable : (List<InitialItem>) -> List<InitialItem> {

    override fun invoke(it: List<InitialItem>): List<InitialItem> =
        it.toImmutable()
}
