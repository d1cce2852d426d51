/*
 * A function object that copies the given tools into a new mutable list the caller may edit.
 */
package com.openai.models.beta.responses

private object BuilderFromTools : (List<BetaTool>) -> List<BetaTool> {

    override fun invoke(t: List<BetaTool>): List<BetaTool> = t.toMutableList()
}
