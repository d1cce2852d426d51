package com.velnerio.feature.account.people

/**
 * Reference to [PeopleViewModel.load] used by the people screen.
 */
internal class PeopleRouteLoadAction(
    private val viewModel: PeopleViewModel,
) : () -> Unit {
    /**
     * Every call is forwarded, with no check here for a load already running.
     */
    override fun invoke() {
        viewModel.load()
    }
}
