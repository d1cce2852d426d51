/*
 * Stateless function object that runs a ServiceTier value's own validate() check.
 */
package com.openai.models.live

internal object ServiceTierValidator : (ResponsesDelegationConfig.ServiceTier) -> Unit {

    override fun invoke(it: ResponsesDelegationConfig.ServiceTier) {
        it.validate()
    }
}
