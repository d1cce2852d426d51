package com.velnerio.feature.assistant

// 진행 단계 표시를 페이서로 넘긴다.
private fun stepOffer(pacer: StepPacer): (String) -> Unit =
    pacer::offer
