/*
 * Copies the string list into a fresh mutable list, leaving the input untouched.
 */
package com.openai.models.conversations.items

internal object ModerationDetailsFromCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
