/*
 * Passes a list of capability directory strings to the core toImmutable helper and returns its
 * result.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

internal object BodyBuildCapabilityDirectories : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toImmutable()
}
