/*
 * Exposes toImmutable from com.openai.core as a function object on a string list.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

private object ToImmutableStrings : (List<String>) -> List<String> by { it.toImmutable() }
