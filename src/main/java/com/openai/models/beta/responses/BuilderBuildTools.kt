/*
 * Wraps the core toImmutable helper as a function object that turns a tool list into a read-only
 * List.
 */
package com.openai.models.beta.responses

import com.openai.core.toImmutable

private object BuilderBuildTools : (List<BetaTool>) -> List<BetaTool> {

    override fun invoke(t: List<BetaTool>): List<BetaTool> = t.toImmutable()
}
