/*
 * Function object that calls validate on the user content Type it receives.
 */
package com.openai.models.live

private object InitialItemUserContentValidate : (InitialItem.User.Content.Type) -> Unit {

    override fun invoke(it: InitialItem.User.Content.Type) {
        it.validate()
    }
}
