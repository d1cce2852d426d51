package com.velnerio.feature.contract.ui.home

import com.velnerio.core.ui.components.FlexViewMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The members tab always shows a list; other tabs use the stored view mode.
internal fun viewModeFlow(names: Flow<String>, model: ContractHomeViewModel): Flow<FlexViewMode> =
    names.map { name ->
        if (model.mode == HomeTab.Members) {
            // mode is read per emitted name, not observed itself.
            FlexViewMode.List
        } else {
            // An unknown stored name falls back to List.
            FlexViewMode.entries.firstOrNull { it.name == name } ?: FlexViewMode.List
        }
    }
