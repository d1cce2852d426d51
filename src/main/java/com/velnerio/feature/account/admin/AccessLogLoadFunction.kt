/*
 * Wraps the view model's load call as a no-argument function value.
 */
package com.velnerio.feature.account.admin

private class AccessLogLoadFunction(
    private val receiver: AccessLogViewModel,
) : () -> Unit {
    override fun invoke() = receiver.load()
}
