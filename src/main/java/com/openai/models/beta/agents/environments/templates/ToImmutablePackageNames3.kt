/*
 * Applies toImmutable from com.openai.core to a string list, as a function object.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

private object ToImmutablePackageNames3 : (List<String>) -> List<String> by { it.toImmutable() }
