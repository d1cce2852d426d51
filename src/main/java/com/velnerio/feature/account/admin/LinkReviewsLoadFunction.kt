/*
 * Wraps the view model's load call as a no-argument function value.
 */
package com.velnerio.feature.account.admin

private class LinkReviewsLoadFunction(
    private val receiver: LinkReviewsViewModel,
) : () -> Unit {
    override fun invoke() = receiver.load()
}
