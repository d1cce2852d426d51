/*
 * Converts a tool list to the read-only List type through the core toImmutable helper, with no
 * extra logic.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object ToolListImmutable : (List<ResponsesDelegationConfig.Tool>) -> List<ResponsesDelegationConfig.Tool> {
    override fun invoke(it: List<ResponsesDelegationConfig.Tool>) = it.toImmutable()
}
