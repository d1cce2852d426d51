package com.velnerio.app.shell

import com.velnerio.core.ui.navigation.RoleFeature

/**
 * 하우스의 카드 키를 **그 키를 그리는 역할의 진입점**으로 푼다.
 *
 * 이 파일은 화면을 만들지 않는다. 만들 줄 아는 것은 역할뿐이다.
 *
 * 여러 역할이 같은 키를 그릴 수 있으면 **목록에서 먼저 나온 쪽이 이긴다.**
 */
object RoleHomeCards {

    /** 에셋이 **shell 뿐**인 키 — 역할로 풀지 않는다. */
    const val ASSISTANT = "assistant"

    /**
     * 카드 키 각각(중복 제거)을, 그리는 함수가 붙은 [RoleHomeCard] 로 푼다.
     *
     * 어느 역할도 그리지 않는 키는 결과에서 빠진다. 진입점이 예외를 던지면 그 역할은 그 키를
     * 그리지 않는 것으로 본다.
     * (shell 카드 = `draw` 가 비어 있음.)
     */
    fun resolve(keys: List<String>, roles: List<RoleFeature>): List<RoleHomeCard> =
        keys.distinct().mapNotNull { key ->
            when (key) {
                // Matched before any role is asked, so no role can claim this key. It is always
                // kept, with a null draw, while unresolved keys are dropped.
                ASSISTANT -> RoleHomeCard(key, draw = null)
                else -> roles.firstNotNullOfOrNull { runCatching { it.homeCard(key) }.getOrNull() }?.let { draw ->
                    RoleHomeCard(key, draw)
                }
            }
        }
}
