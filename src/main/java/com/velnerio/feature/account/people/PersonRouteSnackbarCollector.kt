package com.velnerio.feature.account.people

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each message emitted by the person screen as a warning-toned snackbar.
 */
internal class PersonRouteSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * This collector uses the warning tone, unlike the people screen's collector, and also shows
     * messages one at a time.
     */
    override suspend fun emit(value: String) {
        snackbar.showFlexSnackbar(value, tone = BannerTone.Warning)
    }
}
