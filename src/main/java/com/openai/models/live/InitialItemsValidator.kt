/*
 * Validates each InitialItem in list order; an exception from one skips all later items.
 */
package com.openai.models.live

internal object InitialItemsValidator : (List<InitialItem>) -> Unit {

    override fun invoke(it: List<InitialItem>) = it.forEach { it.validate() }
}
