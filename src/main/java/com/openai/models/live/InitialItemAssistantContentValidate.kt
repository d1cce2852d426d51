/*
 * Visitor over assistant content that validates whichever variant it receives, plain text or
 * output text, by calling that variant's own validate and returning Unit.
 */
package com.openai.models.live

class InitialItemAssistantContentValidate : InitialItem.Assistant.Content.Visitor<Unit> {

    override fun visitText(text: InitialItem.Assistant.Content.Text) {
        text.validate()
    }

    override fun visitOutputText(outputText: InitialItem.Assistant.Content.OutputText) {
        outputText.validate()
    }
}
