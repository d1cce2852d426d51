/*
 * Shallow-copies an InitialItem list into a new mutable list with toMutableList.
 */
package com.openai.models.live

internal object CopyOfInitialItems : (List<InitialItem>) -> List<InitialItem> {

    override fun invoke(it: List<InitialItem>) = it.toMutableList()
}
