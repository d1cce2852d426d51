package com.velnerio.feature.assistant

import com.velnerio.feature.assistant.ui.VoiceAskDefaults

/**
 * Collapsing keeps the phase, so an answer or on-screen work survives it; panelVisible then turns
 * false while barWanted can turn true.
 */
data class AssistantUiState(
    val phase: AssistantPhase = AssistantPhase.Closed,
    /** 말풍선·답 카드를 접어 얇은 막대만 남긴다 — 패널을 닫지 않는다. */
    val collapsed: Boolean = false,
    val speakEnabled: Boolean = true,
    val permissionRequestPending: Boolean = false,
    /** 이번 입력이 타자였는지. */
    val lastInputTyped: Boolean = false,
    val examples: List<String> = VoiceAskDefaults.examples,
) {
    /** 패널이 열려 있고 접히지 않았으면 true. */
    val panelVisible: Boolean get() = phase !is AssistantPhase.Closed && !collapsed

    /** 화면 위에서 도는 생각 단계(Thinking.onScreen)이면 true. */
    val screenWorking: Boolean get() = (phase as? AssistantPhase.Thinking)?.onScreen ?: false

    /** 지금 막대가 있어야 하는지 — 패널이 접혔는데 답이 있거나 화면 작업 중일 때만 참이다. */
    val barWanted: Boolean get() = collapsed && (phase is AssistantPhase.Answer || screenWorking)
}
