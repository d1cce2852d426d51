/*
 * Passes a list of initial items through toImmutable and returns that result.
 */
package com.openai.models.live.sessions

import com.openai.core.toImmutable
import com.openai.models.live.InitialItem

private object BuilderBuildInitialItems : (List<InitialItem>) -> List<InitialItem>? {

    override fun invoke(it: List<InitialItem>): List<InitialItem>? = it.toImmutable()
}
