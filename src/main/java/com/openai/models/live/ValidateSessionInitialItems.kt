/*
 * Validates each InitialItem in list order, so an empty list passes, and if one item's validate
 * throws, the items after it are never checked.
 */
package com.openai.models.live

private object ValidateSessionInitialItems : (List<InitialItem>) -> Unit {

    override fun invoke(it: List<InitialItem>) {
        it.forEach { it.validate() }
    }
}
