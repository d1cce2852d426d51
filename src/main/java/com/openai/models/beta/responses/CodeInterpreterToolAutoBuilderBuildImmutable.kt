/*
 * Passes a list of strings through the core toImmutable helper and returns a read-only List.
 */
package com.openai.models.beta.responses

import com.openai.core.toImmutable

private object CodeInterpreterToolAutoBuilderBuildImmutable : (List<String>) -> List<String> {

    override fun invoke(t: List<String>): List<String> = t.toImmutable()
}
