package com.velnerio.feature.me

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.get
import com.velnerio.core.server.model.MyAiStatus

/**
 * Запросы «кабинета» ученика.
 */
class MeApi(private val server: ServerClient) {

    /** GET /me/member */
    suspend fun member(): ServerResult<MyMemberAnswer> =
        server.get<MyMemberAnswer>("/me/member")

    /** GET /home/member */
    suspend fun home(): ServerResult<MemberHome> =
        server.get<MemberHome>("/home/member")

    /** GET /me/contracts — список договоров из конверта ответа. */
    suspend fun contracts(): ServerResult<List<MyContract>> =
        when (val result = server.get<MyContractsEnvelope>("/me/contracts")) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.items)
            is ServerResult.Err -> result
        }

    /** GET /me/ai — статус ИИ. */
    suspend fun ai(): ServerResult<MyAiStatus> =
        server.get<MyAiStatus>("/me/ai")
}
