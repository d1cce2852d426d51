package com.velnerio.feature.assistant.server

/** Asks the server to cancel the turn [turnId] and returns its result. */
internal suspend fun cancelTurnQuietly(
    engine: ServerAssistantEngine,
    turnId: String,
): ApiResult<Unit> = engine.api.cancel(turnId)
