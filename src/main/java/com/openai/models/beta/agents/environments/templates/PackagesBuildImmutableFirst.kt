/*
 * Singleton function whose delegated lambda returns toImmutable applied to the given string list.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

internal object PackagesBuildImmutableFirst :
    (List<String>) -> List<String> by { it.toImmutable() }
