/*
 * Returns a new mutable list holding the given initial items in their original order.
 */
package com.openai.models.live.sessions

import com.openai.models.live.InitialItem

private object BuilderFromInitialItems : (List<InitialItem>) -> List<InitialItem>? {

    override fun invoke(it: List<InitialItem>): List<InitialItem>? = it.toMutableList()
}
