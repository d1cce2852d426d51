/*
 * Copies the given initial items into a new mutable list, keeping their order.
 */
package com.openai.models.live.sessions

import com.openai.models.live.InitialItem

private object BuilderInputCopy : (List<InitialItem>) -> List<InitialItem>? {

    override fun invoke(it: List<InitialItem>): List<InitialItem>? = it.toMutableList()
}
