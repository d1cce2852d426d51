/*
 * Shows a grey pill button labelled with the current mode and, on tap, a choice sheet listing
 * every mode in the ready state. The sheet's visibility is local state: the button opens it, and
 * confirm or dismiss close it. Confirming hands the picked mode's key to onSelect.
 */
package com.velnerio.app.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

import com.velnerio.core.ui.components.ChoiceSheet
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle

/**
 * 화면 전환 버튼 — **전환할 수 있을 때만**([ShellState.Ready.canSwitch]) 노출된다.
 * 눌러서 [ShellState.Ready.modes] 안의 화면을 고른다.
 */
@Composable
fun ModeSwitchButton(
    state: ShellState.Ready,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // When switching is not allowed, neither the button nor the sheet is composed.
    if (!state.canSwitch) return

    // Saveable, so an open sheet stays open across configuration changes.
    var sheetOpen by rememberSaveable { mutableStateOf(false) }

    FlexPillButton(
        text = ShellLogic.switchLabel(state.mode),
        onClick = { sheetOpen = true },
        style = FlexPillStyle.Grey,
        icon = Icons.Rounded.KeyboardArrowDown,
        modifier = modifier,
    )

    if (sheetOpen) {
        ChoiceSheet(
            title = "어떤 화면으로 볼까요?",
            options = state.modes,
            selected = setOf(state.mode),
            label = remember { { mode: ModeConfig -> ShellLogic.switchLabel(mode) } },
            onConfirm = remember(onSelect) { { chosen: Set<ModeConfig> ->
                sheetOpen = false
                // Only the first chosen mode counts; an empty set just closes the sheet without
                // calling onSelect.
                chosen.firstOrNull()?.let { onSelect(it.key) }
            } },
            onDismiss = remember { { sheetOpen = false } },
            description = remember { { mode: ModeConfig -> ShellLogic.modeHint(mode.key) } },
        )
    }
}
