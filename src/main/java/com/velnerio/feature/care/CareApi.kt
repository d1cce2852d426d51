/*
 * Wraps the care server's HTTP endpoints in typed suspend calls, with no state of its own beyond
 * the injected ServerClient. Each method builds a path from the given ids and, where needed,
 * encodes a request body with serverClientJson. It then hands ServerClient.request a decode lambda
 * that parses the response text. Several endpoints answer with a wrapper object, and those methods
 * unwrap it so the caller gets the inner value. A failure result is passed straight back to the
 * caller unchanged.
 */
package com.velnerio.feature.care

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.delete
import com.velnerio.core.server.serverClientJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Сервер ухода: участники, заметки, навыки, обмер, шаблоны. Все вызовы через имеющий сессию [ServerClient];
 * тела и ответы — JSON через общий [serverClientJson].
 */
class CareApi(private val server: ServerClient) {

    /** Участники; [query] — строка поиска (пустая после trim не отправляется), [cursor] — следующая страница. */
    suspend fun members(query: String?, cursor: String? = null): ServerResult<MembersPage> {
        // Blank input is folded into null, so the search term is either trimmed text or nothing: "
        // ann " becomes "ann", and "   " becomes null, just like a null query.
        val q = query?.trim()?.takeIf { it.isNotEmpty() }
        // The page size is fixed at the string "100". The cursor is forwarded as given, so a null
        // cursor and a null q both reach the request map as null entries.
        val result = server.request("GET", "/members",
            query = mapOf("q" to q, "cursor" to cursor, "limit" to "100"), decode = {
            serverClientJson.decodeFromString<MembersEnvelope>(it)
        })
        // Only the success branch is rebuilt, copying items and next from the envelope into
        // MembersPage. The Err branch returns the same object, so the server's error reaches the
        // caller untouched.
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(MembersPage(result.value.items, result.value.next))
            is ServerResult.Err -> result
        }
    }

    /** Регистрация участника; [id] задаёт клиент, пустой телефон не отправляется. */
    suspend fun register(id: String, name: String, phone: String?): ServerResult<RegisterResult> =
        server.request("POST", "/members",
            body = serverClientJson.encodeToString(RegisterBody(id, name.trim(), phone?.takeIf { it.isNotBlank() })),
            decode = { serverClientJson.decodeFromString<RegisterResult>(it) })

    /** Карточка участника по id. */
    suspend fun detail(memberId: String): ServerResult<MemberDetail> =
        server.request("GET", "/members/$memberId", query = emptyMap(), decode = {
            serverClientJson.decodeFromString<MemberDetail>(it)
        })

    /** Частичное изменение участника; [version] — для оптимистичной блокировки. */
    suspend fun updateMember(
        memberId: String,
        version: Long,
        name: String? = null,
        phone: String? = null,
        notes: String? = null,
        level: String? = null,
    ): ServerResult<Member> {
        // The version goes with every patch. Fields the caller leaves null are still put into
        // MemberPatch as null, so how they appear on the wire depends on how serverClientJson is
        // configured.
        val result = server.request("PATCH", "/members/$memberId",
            body = serverClientJson.encodeToString(MemberPatch(version, name, phone, notes, level)),
            decode = { serverClientJson.decodeFromString<MemberEnvelope>(it) })
        // The response arrives wrapped in MemberEnvelope. Only its member is returned, and it
        // reflects the state after the patch.
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.member)
            is ServerResult.Err -> result
        }
    }

    /** Открепление участника; [version] — для оптимистичной блокировки. */
    suspend fun release(memberId: String, version: Long): ServerResult<Member> {
        // Release sends no data except the version, wrapped in VersionBody, so the server can
        // reject a stale version in the same way as for updateMember.
        val result = server.request("POST", "/members/$memberId/release",
            body = serverClientJson.encodeToString(VersionBody(version)),
            decode = { serverClientJson.decodeFromString<MemberEnvelope>(it) })
        // Unwraps MemberEnvelope as updateMember does. The returned member is the one the server
        // reports after the release.
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.member)
            is ServerResult.Err -> result
        }
    }

    /** Журнал участника + страница по [cursor]. */
    suspend fun progress(memberId: String, cursor: String? = null): ServerResult<Progress> =
        server.request("GET", "/members/$memberId/progress",
            query = mapOf("cursor" to cursor), decode = { serverClientJson.decodeFromString<Progress>(it) })

    /** Журнал текущего пользователя + страница по [cursor]. */
    suspend fun myProgress(cursor: String? = null): ServerResult<ProgressForMember> =
        server.request("GET", "/me/progress",
            query = mapOf("cursor" to cursor), decode = { serverClientJson.decodeFromString<ProgressForMember>(it) })

    /** Шаблоны навыков и обмера. */
    suspend fun templates(): ServerResult<Templates> = server.request("GET", "/templates", query = emptyMap(), decode = {
        serverClientJson.decodeFromString<Templates>(it)
    })

    /** Создать заметку по участнику. */
    suspend fun createNote(memberId: String, body: NoteDraftBody): ServerResult<ProNote> {
        // The draft is not serialized directly: toWire converts it first, and createNote and
        // updateNote share that conversion.
        val result = server.request("POST", "/members/$memberId/notes",
            body = serverClientJson.encodeToString(body.toWire()),
            decode = { serverClientJson.decodeFromString<NoteEnvelope>(it) })
        // Only the note inside NoteEnvelope is returned, so any other envelope fields are dropped.
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.note)
            is ServerResult.Err -> result
        }
    }

    /** Изменить заметку. */
    suspend fun updateNote(noteId: String, body: NoteDraftBody): ServerResult<ProNote> {
        // The note is addressed by its own id alone, with no member id in the path, and the body
        // is the same wire form that createNote sends.
        val result = server.request("PATCH", "/notes/$noteId",
            body = serverClientJson.encodeToString(body.toWire()),
            decode = { serverClientJson.decodeFromString<NoteEnvelope>(it) })
        // Unwraps NoteEnvelope exactly as createNote does.
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.note)
            is ServerResult.Err -> result
        }
    }

    /** Удалить заметку; [version] передаётся в запросе. */
    suspend fun deleteNote(noteId: String, version: Long): ServerResult<Unit> =
        server.delete("/notes/$noteId", mapOf("version" to version.toString()))

    /** Записать навыки участника: [items] — значение по ключу навыка, [level] — новый уровень. */
    suspend fun putSkills(memberId: String, items: Map<String, String>, level: String? = null): ServerResult<SkillsResult> =
        server.request("PUT", "/members/$memberId/skills",
            body = serverClientJson.encodeToString(SkillsBody(items.map { (key, value) -> SkillChange(key, value) }, level)),
            decode = {
                val answer = serverClientJson.decodeFromString<SkillsAnswer>(it)
                SkillsResult(answer.skills, answer.level)
            })

    /** Добавить замер; [id] задаёт клиент, пустая заметка не отправляется. */
    suspend fun addMeasurement(
        memberId: String,
        id: String,
        itemId: String,
        value: Double,
        measuredOn: String,
        note: String?,
    ): ServerResult<Measurement> {
        // The note is trimmed, and empty text becomes null, so " " is sent as null. The value and
        // measuredOn are passed through without any check here.
        val result = server.request("POST", "/members/$memberId/measurements",
            body = serverClientJson.encodeToString(
                MeasurementBody(id, itemId, value, measuredOn, note?.trim()?.takeIf { it.isNotEmpty() })),
            decode = { serverClientJson.decodeFromString<MeasurementEnvelope>(it) })
        // The measurement inside MeasurementEnvelope is returned, and Err passes through
        // unchanged.
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.measurement)
            is ServerResult.Err -> result
        }
    }

    /** Удалить замер. */
    suspend fun deleteMeasurement(id: String): ServerResult<Unit> = server.delete("/measurements/$id")

    /** Договоры участника. */
    suspend fun contracts(memberId: String): ServerResult<List<ContractBrief>> {
        // Contracts are filtered by sending memberId as a query parameter, with the same fixed
        // limit of "100" as members. No cursor is sent, and none is read back.
        val result = server.request("GET", "/contracts",
            query = mapOf("memberId" to memberId, "limit" to "100"),
            decode = { serverClientJson.decodeFromString<ContractsEnvelope>(it) })
        // Only the envelope's items list is returned to the caller.
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.items)
            is ServerResult.Err -> result
        }
    }

    /** Сохранить шаблон навыков. */
    suspend fun saveSkillTemplate(template: SkillTemplate): ServerResult<SkillTemplate> =
        server.request("PUT", "/admin/templates/skills",
            body = serverClientJson.encodeToString(template),
            decode = { serverClientJson.decodeFromString<SkillTemplate>(it) })

    /** Сохранить шаблон обмера. */
    suspend fun saveMeasureTemplate(template: MeasureTemplate): ServerResult<MeasureTemplate> =
        server.request("PUT", "/admin/templates/measures",
            body = serverClientJson.encodeToString(template),
            decode = { serverClientJson.decodeFromString<MeasureTemplate>(it) })
}
