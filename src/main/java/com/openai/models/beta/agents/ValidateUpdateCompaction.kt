/*
 * Lets callers pass the compaction value's own validate call as a function object.
 */
package com.openai.models.beta.agents

/** Validates the compaction setting. */
internal object ValidateUpdateCompaction : (AgentUpdateParams.Compaction) -> Unit {

    override operator fun invoke(it: AgentUpdateParams.Compaction) {
        it.validate()
    }
}
