/*
 * Function object that calls validate on the developer content Type it is given.
 */
package com.openai.models.live

private object InitialItemDeveloperContentValidate :
    (InitialItem.Developer.Content.Type) -> Unit {

    override fun invoke(it: InitialItem.Developer.Content.Type) {
        it.validate()
    }
}
