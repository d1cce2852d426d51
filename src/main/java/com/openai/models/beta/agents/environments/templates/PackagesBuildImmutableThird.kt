/*
 * Singleton function delegating invoke to a lambda that returns the list's toImmutable result.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

internal object PackagesBuildImmutableThird :
    (List<String>) -> List<String> by { it.toImmutable() }
