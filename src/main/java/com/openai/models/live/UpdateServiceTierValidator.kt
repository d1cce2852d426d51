/*
 * Function object that validates a ServiceTier by delegating to its validate.
 */
package com.openai.models.live

private class UpdateServiceTierValidator : (ResponsesDelegationUpdateConfig.ServiceTier) -> Unit {

    override fun invoke(it: ResponsesDelegationUpdateConfig.ServiceTier) {
        it.validate()
    }
}
