/*
 * Passes a list of BetaResponseInputContent items to the core toImmutable helper and returns its
 * result.
 */
package com.openai.models.beta.responses

import com.openai.core.toImmutable

private object MessageBuilderBuildImmutable :
    (List<BetaResponseInputContent>) -> List<BetaResponseInputContent> {

    override fun invoke(it: List<BetaResponseInputContent>): List<BetaResponseInputContent> =
        it.toImmutable()
}
