package com.velnerio.feature.account.people

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.feature.account.common.AccountPage

@Composable
fun PeopleRoute(
    admin: AdminRepository,
    onBack: () -> Unit,
    onOpenPerson: (String) -> Unit,
) {
    val model: PeopleViewModel = viewModel { PeopleViewModel(admin) }
    val state by model.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var approving by remember { mutableStateOf<RoleRequest?>(null) }

    // Keyed on the model, so collection starts once per view model; showSnackbar suspends, so
    // messages queue rather than overlap.
    LaunchedEffect(model) { model.messages.collect { snackbar.showSnackbar(it) } }
    // Reloads on every resume, so returning from a person's detail screen refreshes the list.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.load() }

    AccountPage(
        title = "사람·권한",
        onBack = onBack,
        snackbar = snackbar,
        content = {
            routeContent(
                state = state,
                model = model,
                approvingState = approving,
                onApprovingChange = { approving = it },
                onOpenPerson = onOpenPerson,
            )
        },
    )

    // Confirm, reject and dismiss all clear the selection, closing the sheet without waiting for
    // the decision to finish.
    approving?.let { request ->
        val user = state.userOf(request)
        // Recomputed only when the request or user list changes, so the chosen roles are not reset
        // by other recompositions.
        val initial = remember(request.id, state.users) { model.approvalInitial(request) }
        ApproveSheet(
            request = request,
            user = user,
            initial = initial,
            saving = state.deciding != null,
            onConfirm = { roles ->
                model.approve(request, roles)
                approving = null
            },
            onReject = {
                model.reject(request)
                approving = null
            },
            onDismiss = { approving = null },
        )
    }
}
