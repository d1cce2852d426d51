/*
 * Shows the server's backups and lets the user start one now. A BackupsViewModel bound to the
 * given server supplies the state, which is collected with lifecycle awareness, and its one-off
 * messages are shown as snackbars. The bottom button calls backupNow and shows a spinner while
 * state.running is true. The body is chosen from that state.
 */
package com.velnerio.feature.account.admin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velnerio.core.server.ServerClient
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.account.common.AccountPage

/**
 * 백업 — 서버가 *매일 밤* 찍은 기록. 즉시 백업 버튼 + 백업 목록.
 * 목록 행은 탭해도 아무것도 안 일어나요.
 */
@Composable
fun BackupsPage(server: ServerClient, onBack: () -> Unit) {
    // The factory lambda runs only when this owner has no BackupsViewModel yet, so a later
    // different server is ignored.
    val vm: BackupsViewModel = viewModel { BackupsViewModel(server) }
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on vm, the collector keeps running across recompositions and restarts only for a new
    // vm instance.
    LaunchedEffect(vm) {
        vm.messages.collect { message ->
            snackbarHostState.currentSnackbarData?.dismiss()
            snackbarHostState.showFlexSnackbar(message)
        }
    }

    AccountPage(
        title = "백업",
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        subtitle = "서버가 매일 밤 기록을 백업해요",
        bottomBar = {
            FlexBottomActionBar(containerColor = FlexColors.white) {
                FlexPrimaryButton(
                    text = "지금 백업",
                    onClick = vm::backupNow,
                    loading = state.running,
                    modifier = Modifier.weight(1f),
                )
            }
        },
    ) {
        // Checks run in order, so a failed load with no items shows the failure view with load as
        // retry, not the empty state.
        when {
            state.loading -> FlexSkeletonCard(rows = 3)
            state.failure != null -> FlexFailureView(state.failure!!, vm::load)
            state.items.isEmpty() -> EmptyState(
                title = "아직 백업이 없어요",
                message = "지금 백업을 누르면 바로 만들어요.",
                icon3d = FlexImages.flatStorage,
            )
            else -> FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                // Rows follow the order of state.items, each showing its title and formatted size.
                state.items.forEach { item ->
                    FlexMenuRow(BackupsText.title(item), null, trailingText = BackupsText.size(item.size))
                }
            }
        }
    }
}
