/*
 * Adapts ShellController.selectMode into a plain (String) -> Unit function value.
 */
package com.velnerio.app.navigation

import com.velnerio.app.shell.ShellController

/** Передаёт выбранный режим в [ShellController.selectMode]. */
private class ShellModeSelector(private val shell: ShellController) : (String) -> Unit {
    override fun invoke(mode: String) = shell.selectMode(mode)
}
