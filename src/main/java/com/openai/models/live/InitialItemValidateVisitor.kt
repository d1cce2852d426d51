/*
 * Visitor that validates an InitialItem by sending the user, developer or assistant variant to
 * that variant's own validate, returning Unit in each case.
 */
package com.openai.models.live

class InitialItemValidateVisitor : InitialItem.Visitor<Unit> {

    override fun visitUser(user: InitialItem.User) {
        user.validate()
    }

    override fun visitDeveloper(developer: InitialItem.Developer) {
        developer.validate()
    }

    override fun visitAssistant(assistant: InitialItem.Assistant) {
        assistant.validate()
    }
}
