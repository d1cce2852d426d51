/*
 * Hands a command string list to toImmutable and returns that result unchanged.
 */
package com.openai.models.beta.responses

import com.openai.core.toImmutable

private object LocalShellCallActionBuilderBuildImmutable :
    (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toImmutable()
}
