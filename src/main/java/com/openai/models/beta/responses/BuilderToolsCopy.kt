/*
 * A function object that copies the given tools into a new mutable list, so edits leave the input
 * unchanged.
 */
package com.openai.models.beta.responses

private object BuilderToolsCopy : (List<BetaTool>) -> List<BetaTool> {

    override fun invoke(t: List<BetaTool>): List<BetaTool> = t.toMutableList()
}
