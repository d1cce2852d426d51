/*
 * Passes a list of strings through toImmutable, wrapped as a function value.
 */
package com.openai.models.conversations.items

import com.openai.core.toImmutable

internal object ModerationDetailsBuildImmutable : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toImmutable()
}
