/*
 * Turns an InitialItem list into a new MutableList that can be edited separately from its input.
 */
package com.openai.models.live

private object CopyInitialItems : (List<InitialItem>) -> MutableList<InitialItem> {

    override fun invoke(it: List<InitialItem>): MutableList<InitialItem> =
        it.toMutableList()
}
