/*
 * Function object that returns the given developer content list after passing it through
 * toImmutable from the core package.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object InitialItemDeveloperBuilderBuild :
    (List<InitialItem.Developer.Content>) -> List<InitialItem.Developer.Content> {

    override fun invoke(it: List<InitialItem.Developer.Content>) = it.toImmutable()
}
