/*
 * Passes a string list through toImmutable from com.openai.core and returns the result.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

private object ToImmutablePackageNames1 : (List<String>) -> List<String> by { it.toImmutable() }
