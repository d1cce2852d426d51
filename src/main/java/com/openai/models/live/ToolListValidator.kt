/*
 * Validates each tool in list order. An empty list passes, and the first exception stops the loop.
 */
package com.openai.models.live

internal object ToolListValidator :
    (List<ResponsesDelegationConfig.Tool>) -> Unit {

    override fun invoke(it: List<ResponsesDelegationConfig.Tool>) = it.forEach { it.validate() }
}
