package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.ContractHomeRoute

// Applies the member selection from the route only when no selection has been saved yet.
internal suspend fun applyRouteArgsSelection(route: ContractHomeRoute, model: ContractHomeViewModel) {
    // A failing repository read or a null route selection leaves the current selection untouched.
    runCatching { model.repository.getAll() }
        .getOrNull()
        ?.let { ContractRouteArgs.memberSelection(it, route.openMemberAnchorId) }
        ?.takeIf { model.savedStateHandle.get<Any>("contract.home.selection") == null }
        ?.let(model::setSelection)
}
