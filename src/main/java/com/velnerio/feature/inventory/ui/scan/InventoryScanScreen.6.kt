package com.velnerio.feature.inventory.ui.scan

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.theme.FlexColors

// Bottom bar of the entry editor: a button back to the list when [isCompleted] is set,
// otherwise a save button that shows the saving state.
@Composable
private fun EntryEditorBottomBar(isCompleted: Boolean, model: InventoryScanViewModel, state: ScanUiState) {
    FlexBottomActionBar(containerColor = FlexColors.Grey100) {
        // A completed entry offers no save action at all, only the way back.
        if (isCompleted) {
            FlexPrimaryButton(
                text = "\ubaa9\ub85d\uc73c\ub85c",
                onClick = model::backToList,
                modifier = Modifier.weight(1f),
            )
        } else {
            // The loading flag follows state.saving, so the button shows progress for as long as
            // the view model reports a save running.
            FlexPrimaryButton(
                text = "\uc800\uc7a5",
                onClick = { model.save() },
                modifier = Modifier.weight(1f),
                loading = state.saving,
            )
        }
    }
}

/**
 * The caller owns snackbarHostState, so messages shown on it elsewhere appear here.
 */
@Composable
private fun EntryEditorSnackbarHost(snackbarHostState: SnackbarHostState) {
    FlexSnackbarHost(snackbarHostState)
}
