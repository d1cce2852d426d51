/*
 * Passes a list of option field ids to the core toImmutable helper.
 */
package com.openai.models.beta.agents

import com.openai.core.toImmutable

internal object OptionFieldIdsToImmutable : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toImmutable()
}
