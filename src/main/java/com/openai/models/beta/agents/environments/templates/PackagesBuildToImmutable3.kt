package com.openai.models.beta.agents.environments.templates

import com.openai.core.Utils

/**
 * Declared as (List<String>) -> List<String>, so callers see only a read-only List.
 */
internal object PackagesBuildToImmutable3 : (List<String>) -> List<String> {

    override fun invoke(it: List<String>) = Utils.toImmutable(it)
}
