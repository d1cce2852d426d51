/*
 * Copies an InitialItem list into a fresh mutable list whose elements are shared, not cloned.
 */
package com.openai.models.live

internal object CopyOfInputItems : (List<InitialItem>) -> List<InitialItem> {

    override fun invoke(it: List<InitialItem>) = it.toMutableList()
}
