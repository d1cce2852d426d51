/*
 * Stateless function object that validates a tool choice by calling its own validate().
 */
package com.openai.models.live

internal object ToolChoiceValidator : (ResponsesDelegationConfig.ToolChoice) -> Unit {

    override fun invoke(it: ResponsesDelegationConfig.ToolChoice) {
        it.validate()
    }
}
