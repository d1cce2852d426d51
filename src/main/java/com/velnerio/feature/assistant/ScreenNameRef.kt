package com.velnerio.feature.assistant

/** 엔진의 화면 이름 조회를 함수로 넘긴다. */
private fun screenNameRef(engine: AssistantEngine): (String) -> String? = engine::screenNameOf
