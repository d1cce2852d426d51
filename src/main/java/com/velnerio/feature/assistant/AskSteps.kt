package com.velnerio.feature.assistant

/** 질문 처리 중 단계 문구를 페이서로 흘려 보내며 제어기의 단계 표시를 갱신한다. */
internal suspend fun runAskSteps(
    pacer: StepPacer,
    controller: AssistantController,
    token: Long,
) = pacer.run("질문을 살펴보고 있어요") { controller.updateStep(token, it) }
