/*
 * Wraps the core toImmutable helper as a reusable function object over lists of tools.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ToImmutableToolList :
    (List<ResponsesDelegationUpdateConfig.Tool>) -> List<ResponsesDelegationUpdateConfig.Tool> {

    override fun invoke(it: List<ResponsesDelegationUpdateConfig.Tool>) = it.toImmutable()
}
