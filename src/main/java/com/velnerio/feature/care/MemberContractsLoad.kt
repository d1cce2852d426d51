/*
 * Exposes the view model's load call as a plain no-argument callback.
 */
package com.velnerio.feature.care

class MemberContractsLoad(private val viewModel: MemberContractsViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
