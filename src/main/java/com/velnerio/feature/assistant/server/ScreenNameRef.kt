package com.velnerio.feature.assistant.server

/** A reference to [ServerAssistantEngine.screenNameOf] bound to [engine]. */
internal fun screenNameRef(engine: ServerAssistantEngine): (String) -> String? =
    engine::screenNameOf
