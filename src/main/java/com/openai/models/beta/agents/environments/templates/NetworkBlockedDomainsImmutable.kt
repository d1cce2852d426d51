/*
 * Singleton function that hands the given string list to toImmutable and returns its result.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

internal object NetworkBlockedDomainsImmutable :
    (List<String>) -> List<String> by { it.toImmutable() }
