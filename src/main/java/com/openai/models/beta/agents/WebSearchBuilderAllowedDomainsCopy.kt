/*
 * Function object that copies a string list into a new mutable list through the standard
 * toMutableList.
 */
package com.openai.models.beta.agents

internal object WebSearchBuilderAllowedDomainsCopy :
    (List<String>) -> MutableList<String> by List<String>::toMutableList
