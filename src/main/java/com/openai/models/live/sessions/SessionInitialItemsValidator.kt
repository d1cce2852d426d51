/*
 * Validates each initial item in list order; an empty list does nothing.
 */
package com.openai.models.live.sessions

import com.openai.models.live.InitialItem

private object SessionInitialItemsValidator : (List<InitialItem>) -> Unit {

    override fun invoke(it: List<InitialItem>) {
        it.forEach { it.validate() }
    }
}
