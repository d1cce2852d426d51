/*
 * Function object that calls validate on the developer Status value it receives.
 */
package com.openai.models.live

private object InitialItemDeveloperValidateStatus : (InitialItem.Developer.Status) -> Unit {

    override fun invoke(it: InitialItem.Developer.Status) {
        it.validate()
    }
}
