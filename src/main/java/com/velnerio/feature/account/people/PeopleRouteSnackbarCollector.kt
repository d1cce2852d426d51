package com.velnerio.feature.account.people

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each message emitted by the people screen as a snackbar with the default tone.
 */
internal class PeopleRouteSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * Messages are handled one at a time, because the flow does not deliver the next value until
     * this call returns.
     */
    override suspend fun emit(value: String) {
        snackbar.showFlexSnackbar(value)
    }
}
