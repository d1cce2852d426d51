/*
 * Function object that calls validate on the user Status value it receives.
 */
package com.openai.models.live

private object InitialItemUserValidateStatus : (InitialItem.User.Status) -> Unit {

    override fun invoke(it: InitialItem.User.Status) {
        it.validate()
    }
}
