/*
 * Converts a string list with the core toImmutable helper and returns it as a read-only List.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

internal object PackagesBuildToImmutable1 : (List<String>) -> List<String> {

    override fun invoke(it: List<String>) = it.toImmutable()
}
