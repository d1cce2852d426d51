/*
 * Singleton function that passes a string list through toImmutable and returns what it yields.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

internal object PackagesBuildImmutableSecond :
    (List<String>) -> List<String> by { it.toImmutable() }
