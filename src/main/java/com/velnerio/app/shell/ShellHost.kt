package com.velnerio.app.shell

/**
 * 준비된 셸 상태와 셸 컨트롤러를 함께 묶는다.
 */
class ShellHost(
    val state: ShellState.Ready,
    val controller: ShellController,
) {
    /**
     * Reads through state on each access; nothing is stored here.
     */
    val mode: ModeConfig get() = state.mode
}
