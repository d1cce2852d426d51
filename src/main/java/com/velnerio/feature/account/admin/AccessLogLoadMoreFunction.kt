/*
 * Wraps the view model's loadMore call as a no-argument function value.
 */
package com.velnerio.feature.account.admin

private class AccessLogLoadMoreFunction(
    private val receiver: AccessLogViewModel,
) : () -> Unit {
    override fun invoke() = receiver.loadMore()
}
