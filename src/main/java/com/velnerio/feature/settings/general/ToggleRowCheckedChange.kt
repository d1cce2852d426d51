/*
 * Passes the negated row value to the toggle's suspend callback.
 */
package com.velnerio.feature.settings.general

private suspend fun toggleRowCheckedChange(toggle: SettingsToggle, value: Boolean) {
    toggle.onCheckedChange(!value)
}
