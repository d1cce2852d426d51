/*
 * Turns a string list into a read-only List through the core toImmutable helper.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object ContainerAutoImmutableStrings : (List<String>) -> List<String> {
    override fun invoke(it: List<String>) = it.toImmutable()
}
