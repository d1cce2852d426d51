package com.velnerio.core.ai

/**
 * Шлюз к серверному AI: токены для авторизации и базовый URL сервера.
 */
interface AiGateway {
    /** Текущий access-токен; null, если токена нет. */
    suspend fun accessToken(): String?

    /** Базовый URL AI-сервера. */
    val baseUrl: String

    /**
     * Сервер отклонил токен [rejected]: обновить сессию и вернуть свежий access-токен
     * либо null, если обновить не вышло. По умолчанию — null.
     */
    suspend fun refreshedAccessToken(rejected: String): String? = null

    /**
     * Хук окончания сессии. По умолчанию ничего не делает.
     */
    suspend fun sessionEnded() {}
}
