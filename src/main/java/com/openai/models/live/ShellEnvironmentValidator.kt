/*
 * Kotlin function that runs an Environment's own validate(), letting any exception it throws
 * propagate.
 */
package com.openai.models.live

private class ShellEnvironmentValidator :
    (ResponsesDelegationUpdateConfig.Tool.Shell.Environment) -> Unit {

    override fun invoke(environment: ResponsesDelegationUpdateConfig.Tool.Shell.Environment) {
        environment.validate()
    }
}
