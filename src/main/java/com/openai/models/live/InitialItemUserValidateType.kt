/*
 * Function object that calls validate on the user Type value it receives.
 */
package com.openai.models.live

private object InitialItemUserValidateType : (InitialItem.User.Type) -> Unit {

    override fun invoke(it: InitialItem.User.Type) {
        it.validate()
    }
}
