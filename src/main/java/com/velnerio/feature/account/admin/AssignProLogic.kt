/*
 * Decides what happens after a pro is picked: nothing, save at once, or ask first. Asking is
 * needed only when a pro is already assigned and the choice differs, because the existing chat
 * room changes.
 */
package com.velnerio.feature.account.admin

/** 选完后该有的后续动作。纯逻辑。 */
internal object AssignProLogic {
    sealed interface Step {
        data object Nothing : Step
        data object Assign : Step
        data class Ask(val confirm: Confirm) : Step
    }

    data class Confirm(val proId: String?, val title: String, val message: String, val confirmText: String)

    /**
     * [picked] null = 选了「未指派」。和当前指派一样就什么都不动。
     */
    fun afterPick(current: ProName?, picked: ProItem?): Step {
        /**
         * A blank id counts as unassigned, so id "" with picked null gives Nothing.
         */
        val before = current?.id?.takeIf { it.isNotBlank() }
        if (before == picked?.id) return Step.Nothing
        // 还没指派过，没有会话可断，直接存
        if (before == null) return Step.Assign
        /**
         * A missing or blank name falls back to a fixed word in the text.
         */
        val from = current?.name?.takeIf { it.isNotBlank() } ?: "지금"
        return Step.Ask(
            if (picked == null) {
                Confirm(
                    proId = null,
                    title = "담당 프로를 비울까요?",
                    message = "${from} 프로와의 대화방은 지난 대화로 바뀌어요. 새 프로를 정할 때까지 예약과 대화를 할 수 없어요.",
                    confirmText = "비우기",
                )
            } else {
                Confirm(
                    proId = picked.id,
                    title = "${picked.name} 프로로 바꿀까요?",
                    message = "$from 프로와의 대화방은 지난 대화로 바뀌고, ${picked.name} 프로와 새 대화방이 열려요.",
                    confirmText = "바꾸기",
                )
            },
        )
    }
}
