package com.velnerio.feature.account.people

/**
 * Reference to [PersonViewModel.loadDevices] used by the person screen.
 */
internal class PersonLoadDevicesAction(
    private val viewModel: PersonViewModel,
) : () -> Unit {
    /**
     * Forwarded on every call; this class does not skip repeated requests.
     */
    override fun invoke() {
        viewModel.loadDevices()
    }
}
