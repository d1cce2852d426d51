/*
 * Calls validate on a file, whether it is inline or an id, through the visitor dispatch.
 */
package com.openai.models.beta.agents.environments.templates

private class FileValidator : EnvironmentTemplate.File.Visitor<Unit> {

    override fun visitInline(inline: EnvironmentTemplate.File.Inline) {
        inline.validate()
    }

    override fun visitId(id: EnvironmentTemplate.File.FileId) {
        id.validate()
    }
}
