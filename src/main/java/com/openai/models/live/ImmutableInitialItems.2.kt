/*
 * Returns the given InitialItem list as converted by the core toImmutable helper.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object ImmutableInitialItems : (List<InitialItem>) -> List<InitialItem> {

    override fun invoke(it: List<InitialItem>) = it.toImmutable()
}
