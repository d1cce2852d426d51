/*
 * Wraps the server's lesson, pro and member routes in typed suspend calls that each return a
 * ServerResult. Each method builds a query map or a serializable body and hands it to the shared
 * ServerClient. Where the server wraps the payload in an envelope, the method maps an Ok to the
 * inner settings, items or booking and passes an Err back unchanged. Booking state changes send
 * the version the caller holds. Free-text fields go through clean first, so blank input reaches
 * the server as null. The class keeps no state beyond the client it is given.
 */
package com.velnerio.feature.lesson

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.delete
import com.velnerio.core.server.get
import com.velnerio.core.server.post
import com.velnerio.core.server.serverClientJson

// ─────────────────────────────────────────────────────────────────────────
// LessonApi — the thin HTTP layer over the server's lesson routes.
//
//   GET  /lessons/settings?proId
//   PUT  /lessons/settings
//   GET  /lessons/blocks            GET  /lessons/slots
//   POST /lessons/blocks            DELETE /lessons/blocks/{id}
//   GET  /lessons/bookings          POST /lessons/bookings
//   POST /lessons/bookings/{id}/accept | decline | cancel | complete
//   GET  /pros                      GET /members?q=   GET /me/member
//   GET  /home/pro
// ─────────────────────────────────────────────────────────────────────────

class LessonApi(private val server: ServerClient) {

    /**
     * proId defaults to null and goes into the query map as is; an Ok is narrowed from the
     * envelope to its settings.
     */
    suspend fun settings(proId: String? = null): ServerResult<LessonSettings> =
        when (val result = server.get<SettingsEnvelope>("/lessons/settings", mapOf("proId" to proId))) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.settings)
            is ServerResult.Err -> result
        }

    /**
     * Uses the generic request call because this route takes PUT. The body is encoded by hand with
     * serverClientJson, copying the settings' version and fields into SettingsBody, and the lambda
     * decodes the reply's envelope back to its settings.
     */
    suspend fun saveSettings(settings: LessonSettings, proId: String? = null): ServerResult<LessonSettings> =
        server.request("PUT", "/lessons/settings",
            mapOf("proId" to proId),
            serverClientJson.encodeToString(SettingsBody.serializer(), SettingsBody(
                settings.version, settings.lessonMinutes, settings.cancelCutoffHours,
                settings.minLeadMinutes, settings.windowDays, settings.accepting, settings.hours,
            ))) { serverClientJson.decodeFromString(SettingsEnvelope.serializer(), it).settings }

    /**
     * The Long bounds are sent as decimal strings, so from = 0 and to = 3600000 go as "0" and
     * "3600000"; an Ok yields the envelope's items.
     */
    suspend fun blocks(proId: String?, from: Long, to: Long): ServerResult<List<LessonBlock>> =
        when (val result = server.get<BlocksEnvelope>("/lessons/blocks", mapOf(
            "proId" to proId, "from" to from.toString(), "to" to to.toString(),
        ))) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.items)
            is ServerResult.Err -> result
        }

    /**
     * The caller supplies the block id, and a reason of "  " is cleaned to null. The reply decodes
     * straight to BlockCreated, with no envelope to unwrap.
     */
    suspend fun createBlock(id: String, startAt: Long, endAt: Long, reason: String?): ServerResult<BlockCreated> =
        server.post("/lessons/blocks", BlockBody(id, startAt, endAt, reason.clean()))

    /**
     * The id is interpolated into the path as given.
     */
    suspend fun deleteBlock(id: String): ServerResult<Unit> =
        server.delete("/lessons/blocks/$id")

    /** The student's main lesson pro (GET /me/member). */
    suspend fun myMainPro(): ServerResult<MyMainPro> =
        server.get<MyMainPro>("/me/member")

    /**
     * Unlike blocks and bookings, the bounds arrive as strings and are forwarded unchanged.
     */
    suspend fun slots(from: String, to: String, proId: String? = null): ServerResult<Slots> =
        server.get<Slots>("/lessons/slots",
            mapOf("from" to from, "to" to to, "proId" to proId))

    /**
     * The range is stringified as in blocks. role is always sent, while proId and status go into
     * the map even when they are null.
     */
    suspend fun bookings(role: String, from: Long, to: Long, proId: String? = null, status: String? = null)
        : ServerResult<List<Booking>> =
        when (val result = server.get<BookingsEnvelope>("/lessons/bookings", mapOf(
            "role" to role, "proId" to proId, "from" to from.toString(), "to" to to.toString(), "status" to status,
        ))) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.items)
            is ServerResult.Err -> result
        }

    /**
     * Sends the caller-chosen id, the start time and a cleaned note, then unwraps the booking from
     * its envelope.
     */
    suspend fun book(id: String, startAt: Long, note: String?): ServerResult<Booking> {
        // The declared type fixes BookingEnvelope as the response type that post returns here.
        val result: ServerResult<BookingEnvelope> =
            server.post("/lessons/bookings", BookBody(id, startAt, note.clean()))
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.booking)
            is ServerResult.Err -> result
        }
    }

    /** Books a slot on behalf of a member. */
    suspend fun bookForMember(id: String, startAt: Long, memberId: String): ServerResult<Booking> {
        // Posts to the same route as book, but names the member in place of a note.
        val result: ServerResult<BookingEnvelope> =
            server.post("/lessons/bookings", ProBookBody(id, startAt, memberId))
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.booking)
            is ServerResult.Err -> result
        }
    }

    /**
     * accept, decline, cancel and complete each post the version the caller holds, plus any reason
     * or outcome, to the booking's action path and unwrap the updated booking.
     */
    suspend fun accept(id: String, version: Long): ServerResult<Booking> {
        val result: ServerResult<BookingEnvelope> =
            server.post("/lessons/bookings/$id/accept", VersionBody(version))
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.booking)
            is ServerResult.Err -> result
        }
    }

    /**
     * The reason is cleaned, so an empty or blank reason is sent as null.
     */
    suspend fun decline(id: String, version: Long, reason: String?): ServerResult<Booking> {
        val result: ServerResult<BookingEnvelope> =
            server.post("/lessons/bookings/$id/decline", ReasonBody(version, reason.clean()))
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.booking)
            is ServerResult.Err -> result
        }
    }

    /**
     * As in decline, a blank reason becomes null before it is posted.
     */
    suspend fun cancel(id: String, version: Long, reason: String?): ServerResult<Booking> {
        val result: ServerResult<BookingEnvelope> =
            server.post("/lessons/bookings/$id/cancel", ReasonBody(version, reason.clean()))
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.booking)
            is ServerResult.Err -> result
        }
    }

    /**
     * The outcome is passed as given, without clean, so surrounding whitespace and empty strings
     * are kept.
     */
    suspend fun complete(id: String, version: Long, outcome: String): ServerResult<Booking> {
        val result: ServerResult<BookingEnvelope> =
            server.post("/lessons/bookings/$id/complete", CompleteBody(version, outcome))
        return when (result) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.booking)
            is ServerResult.Err -> result
        }
    }

    /**
     * An Ok is narrowed to the envelope's items list of pros.
     */
    suspend fun pros(): ServerResult<List<ProInfo>> =
        when (val result = server.get<ProsEnvelope>("/pros")) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.items)
            is ServerResult.Err -> result
        }

    /** Up to 50 members matching the query. */
    suspend fun members(query: String): ServerResult<List<MemberOption>> =
        when (val result = server.get<MembersEnvelope>("/members",
            mapOf("q" to query.clean(), "limit" to "50"))) {
            is ServerResult.Ok -> ServerResult.Ok(result.value.items)
            is ServerResult.Err -> result
        }

    /** The pro home data (GET /home/pro). */
    suspend fun proHome(): ServerResult<ProHome> =
        server.get<ProHome>("/home/pro")

    // Trimmed text, or null when nothing is left.
    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
