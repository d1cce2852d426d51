/*
 * Models the app shell as one sealed state: loading, failed with a FlexFailure, or ready with its
 * config and the shown mode.
 */
package com.velnerio.app.shell

import com.velnerio.core.ui.components.FlexFailure

/** 앱 셸의 상태 — 로딩/실패/정상. */
sealed interface ShellState {
    data object Loading : ShellState
    data class Failed(val failure: FlexFailure) : ShellState
    data class Ready(
        val config: ShellConfig,
        /** 지금 표시되는 모드. */
        val mode: ModeConfig,
    ) : ShellState {
        val modes: List<ModeConfig> get() = config.modes
        /**
         * True only with two or more configured modes, so a single mode or an empty list disables
         * switching.
         */
        val canSwitch: Boolean get() = config.modes.size > 1
    }
}
