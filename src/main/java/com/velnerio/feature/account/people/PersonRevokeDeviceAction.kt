package com.velnerio.feature.account.people

/**
 * Reference to [PersonViewModel.revokeDevice] used by the person screen, taking the device id.
 */
internal class PersonRevokeDeviceAction(
    private val viewModel: PersonViewModel,
) : (String) -> Unit {
    /**
     * Passes the id through unchecked, including empty or unknown ids.
     */
    override fun invoke(deviceId: String) {
        viewModel.revokeDevice(deviceId)
    }
}
