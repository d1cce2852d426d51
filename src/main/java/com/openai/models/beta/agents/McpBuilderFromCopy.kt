/*
 * Function object that copies a string list into a new mutable list, delegating to the standard
 * toMutableList.
 */
package com.openai.models.beta.agents

internal object McpBuilderFromCopy :
    (List<String>) -> MutableList<String> by List<String>::toMutableList
