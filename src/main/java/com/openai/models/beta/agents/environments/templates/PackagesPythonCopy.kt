/*
 * Singleton function that returns a fresh mutable copy of a string list.
 */
package com.openai.models.beta.agents.environments.templates

internal object PackagesPythonCopy : (List<String>) -> List<String> by { it.toMutableList() }
