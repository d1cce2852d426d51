/*
 * Function object that passes a string list to the core toImmutable helper and returns the result.
 */
package com.openai.models.beta.agents

import com.openai.core.toImmutable

internal object McpBuilderBuildImmutable :
    (List<String>) -> List<String> by List<String>::toImmutable
