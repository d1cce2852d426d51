package com.velnerio.feature.assistant.screen

/**
 * What the AI may not do on the screen (AssistantPrompt.SCREEN_RULES): tap what deletes, removes,
 * resets, logs out, leaves without saving or re-analyses over edits, anything marked owner-only,
 * any button of an API-key window; type into password, sensitive or API-key fields.
 */
internal object ScreenSafety {

    /** [locked]: the window on top is one whose buttons only the owner presses. */
    data class WindowLock(val locked: Boolean)

    private val REFUSED_WORDS = listOf("삭제", "빼기", "지우기", "초기화", "로그아웃", "탈퇴", "저장하지않고", "다시분석")
    private val SECRET_WORDS = listOf("api키", "apikey", "비밀번호", "password")

    /** A dialog that asks about an API key, or about leaving without saving or re-analysing, is locked whole. */
    fun windowLock(tree: ScreenTree): WindowLock = WindowLock(
        tree.dialog && tree.nodes.any { node ->
            val label = ScreenText.normalize(ScreenSnapshot.labelOf(node))
            isSecretField(node) || (SECRET_WORDS + "저장하지않고" + "다시분석").any { it in label }
        },
    )

    fun isOwnerOnly(node: ScreenNode, tree: ScreenTree, lock: WindowLock): Boolean =
        lock.locked || node.ownerOnly || tree.ancestors(node).any { it.ownerOnly } ||
            ScreenText.normalize(ScreenSnapshot.labelOf(node)).let { label -> REFUSED_WORDS.any { it in label } }

    fun isSecretField(node: ScreenNode): Boolean =
        node.password || node.sensitive ||
            (node.editable && ScreenText.normalize(ScreenSnapshot.labelOf(node)).let { label -> SECRET_WORDS.any { it in label } })

    /** Why [node] may not be tapped, or null when it may. */
    fun tapRefusal(node: ScreenNode, tree: ScreenTree): String? =
        if (isOwnerOnly(node, tree, windowLock(tree))) {
            "이 버튼은 사장님이 직접 누르셔야 해요."
        } else {
            null
        }

    /** Why [node] may not be typed into, or null when it may. */
    fun typeRefusal(node: ScreenNode): String? =
        if (isSecretField(node)) "비밀번호나 API 키는 입력하지 않아요. 사장님이 직접 입력하셔야 해요." else null
}
