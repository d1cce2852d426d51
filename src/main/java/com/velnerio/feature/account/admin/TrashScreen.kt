/*
 * Shows the deleted inventory records and contracts held by TrashViewModel and lets the user
 * restore each one. The view model is built from the server client and the two permission flags,
 * and its state is read here with lifecycle awareness. Its one-off messages are sent to the page's
 * snackbar. The selected tab is kept only on this screen, and each row's restore button calls back
 * into the model with that row.
 */
package com.velnerio.feature.account.admin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velnerio.core.server.ServerClient
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.account.common.AccountPage
import com.velnerio.feature.account.common.AccountText

@Composable
fun TrashPage(
    server: ServerClient,
    canInventory: Boolean,
    canContracts: Boolean,
    onBack: () -> Unit,
) {
    // The factory lambda runs only when no model exists yet for this owner, so a later change to
    // server or the flags does not reach a model that already exists.
    val model: TrashViewModel = viewModel { TrashViewModel(server, canInventory, canContracts) }
    val uiState by model.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // rememberSaveable keeps the tab across configuration changes; 0 shows inventory, and any
    // other value shows contracts.
    var tab by rememberSaveable { mutableStateOf(0) }

    // Keyed on model, so collection starts once per model instance and is cancelled when the page
    // leaves composition.
    LaunchedEffect(model) {
        model.messages.collect { message ->
            snackbar.currentSnackbarData?.dismiss()
            snackbar.showFlexSnackbar(message)
        }
    }

    AccountPage(
        title = "휴지통",
        onBack = onBack,
        snackbarHostState = snackbar,
        subtitle = "지운 기록은 30일 동안 여기에 있어요",
    ) {
        // Branch order matters: loading wins even when a failure is also set, and the lists appear
        // only when neither is present.
        when {
            uiState.loading -> FlexSkeletonCard(rows = 3)
            // The !! depends on the null check in this branch's condition reading the same state
            // snapshot.
            uiState.failure != null -> FlexFailureView(uiState.failure!!, onRetry = model::load)
            else -> {
                // The labels carry live counts; for example, 3 inventory rows and no contracts
                // give "재고 3" and "계약 0".
                SegmentedTabs(
                    options = listOf("재고 ${uiState.inventory.size}", "계약 ${uiState.contracts.size}"),
                    selectedIndex = tab,
                    onSelect = { tab = it },
                    trackColor = FlexColors.white,
                )
                if (tab == 0) {
                    if (uiState.inventory.isEmpty()) {
                        EmptyState("비어 있어요", "지운 재고 기록이 없어요.", illustration = FlexImages.flatTrash)
                    } else {
                        FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                            // Rows have no click action, so only the pill restores. It is disabled
                            // only for the row whose id matches busyId, which blocks a second
                            // restore of that row while other rows stay usable. A null date falls
                            // back to a placeholder, and blank item text shows no subtitle.
                            uiState.inventory.forEach { r ->
                                FlexMenuRow(
                                    title = r.date ?: "날짜 없음",
                                    onClick = null,
                                    subtitle = r.itemsText?.takeIf { it.isNotBlank() },
                                    trailing = {
                                        FlexPillButton(
                                            "되살리기",
                                            onClick = { model.restoreInventory(r) },
                                            style = FlexPillStyle.Blue,
                                            enabled = uiState.busyId != r.id,
                                        )
                                    },
                                )
                            }
                        }
                    }
                } else {
                    if (uiState.contracts.isEmpty()) {
                        EmptyState("비어 있어요", "지운 계약이 없어요.", illustration = FlexImages.flatTrash)
                    } else {
                        FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                            // The subtitle joins whichever of the date and the won-formatted
                            // amount exist. If there is only a date, it shows alone with no
                            // separator. If both are missing, the empty string becomes null, so no
                            // subtitle is drawn.
                            uiState.contracts.forEach { c ->
                                FlexMenuRow(
                                    title = c.name.ifBlank { "이름 없음" },
                                    onClick = null,
                                    subtitle = listOfNotNull(
                                        c.contractDate,
                                        c.amount?.let(AccountText::won),
                                    ).joinToString(" · ").takeIf { it.isNotBlank() },
                                    trailing = {
                                        FlexPillButton(
                                            "되살리기",
                                            onClick = { model.restoreContract(c) },
                                            style = FlexPillStyle.Blue,
                                            enabled = uiState.busyId != c.id,
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
