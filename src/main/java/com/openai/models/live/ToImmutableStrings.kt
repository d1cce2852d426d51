/*
 * Wraps the core toImmutable helper as a function over string lists.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ToImmutableStrings : (List<String>) -> List<String> {

    override fun invoke(it: List<String>) = it.toImmutable()
}
