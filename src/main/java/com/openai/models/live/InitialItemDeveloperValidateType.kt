/*
 * Function object that calls validate on the developer Type value it receives.
 */
package com.openai.models.live

private object InitialItemDeveloperValidateType : (InitialItem.Developer.Type) -> Unit {

    override fun invoke(it: InitialItem.Developer.Type) {
        it.validate()
    }
}
