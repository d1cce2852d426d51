/*
 * Function object that returns the given assistant content list after passing it through
 * toImmutable from the core package.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object InitialItemAssistantBuilderBuild :
    (List<InitialItem.Assistant.Content>) -> List<InitialItem.Assistant.Content> {

    override fun invoke(it: List<InitialItem.Assistant.Content>) = it.toImmutable()
}
