/*
 * Function object that returns the given user content list after passing it through toImmutable.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object InitialItemUserBuilderBuild :
    (List<InitialItem.User.Content>) -> List<InitialItem.User.Content> {

    override fun invoke(it: List<InitialItem.User.Content>) = it.toImmutable()
}
