/*
 * Exposes toImmutable from com.openai.core as a function on a string list.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

private object ToImmutableDomains : (List<String>) -> List<String> by { it.toImmutable() }
