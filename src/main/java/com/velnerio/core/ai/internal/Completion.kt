/*
 * Holds generated text, a truncation flag and an optional model name.
 */
package com.velnerio.core.ai.internal

internal class Completion(
    val text: String,
    val truncated: Boolean,
    val model: String?,
)
