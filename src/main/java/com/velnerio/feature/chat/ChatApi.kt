package com.velnerio.feature.chat

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.delete
import com.velnerio.core.server.serverClientJson

/**
 * The `chat` feature — room listing, paginated history, sending messages, read cursors and
 * deletion, plus the admin room listing.
 */
class ChatApi(private val server: ServerClient) {

  /**
   * Lists chat rooms. Only an Ok result is unwrapped to its items list; an Err is passed on
   * unchanged.
   */
  suspend fun rooms(): ServerResult<List<Room>> =
    when (
      val result = server.request<RoomsEnvelope>("GET", "/chat/rooms", emptyMap()) {
        serverClientJson.decodeFromString(RoomsEnvelope.serializer(), it)
      }
    ) {
      is ServerResult.Ok -> ServerResult.Ok(result.value.items)
      is ServerResult.Err -> result
    }

  /** One page of a room's history. [after]/[before] are seq cursors; null ones are not sent. */
  suspend fun messages(
    roomId: String,
    after: Long? = null,
    before: Long? = null,
    limit: Int = PAGE,
  ): ServerResult<MessagePage> =
    when (
      val result = server.request<MessagesEnvelope>(
        "GET",
        "/chat/rooms/$roomId/messages",
        query = mapOf(
          "after" to after?.toString(),
          "before" to before?.toString(),
          "limit" to limit.toString(),
        ),
      ) {
        // The page keeps items, room and deleted from the envelope, so a caller gets all three
        // from one request.
        serverClientJson.decodeFromString(MessagesEnvelope.serializer(), it)
      }
    ) {
      is ServerResult.Ok -> ServerResult.Ok(MessagePage(result.value.items, result.value.room, result.value.deleted))
      is ServerResult.Err -> result
    }

  /**
   * Send one message to a room. [id] identifies the message on the client side; an empty [body]
   * is sent as absent.
   */
  suspend fun send(
    roomId: String,
    id: String,
    kind: String,
    body: String?,
    mediaId: String?,
  ): ServerResult<Message> =
    when (
      val result = server.request<MessageEnvelope>(
        "POST",
        "/chat/rooms/$roomId/messages",
        body = serverClientJson.encodeToString(
          SendBody.serializer(),
          SendBody(id, kind, body?.takeIf { it.isNotEmpty() }, mediaId),
        ),
      ) {
        // The return value is the message decoded from the server's reply, not a copy built from
        // the values that were sent.
        serverClientJson.decodeFromString(MessageEnvelope.serializer(), it)
      }
    ) {
      is ServerResult.Ok -> ServerResult.Ok(result.value.message)
      is ServerResult.Err -> result
    }

  /** Advance the caller's read cursor in a room to [seq]. */
  suspend fun read(roomId: String, seq: Long): ServerResult<Room> =
    when (
      val result = server.request<RoomEnvelope>(
        "POST",
        "/chat/rooms/$roomId/read",
        body = serverClientJson.encodeToString(ReadBody.serializer(), ReadBody(seq)),
      ) {
        // The result is the room decoded from the reply to the read request.
        serverClientJson.decodeFromString(RoomEnvelope.serializer(), it)
      }
    ) {
      is ServerResult.Ok -> ServerResult.Ok(result.value.room)
      is ServerResult.Err -> result
    }

  /** Delete one message. */
  suspend fun deleteMessage(messageId: String): ServerResult<Unit> =
    server.delete("/chat/messages/$messageId")

  /**
   * Admin-only: chat rooms filtered by [proId] and/or [memberId]; null filters are not sent.
   */
  suspend fun adminRooms(proId: String? = null, memberId: String? = null): ServerResult<List<Room>> =
    when (
      val result = server.request<RoomsEnvelope>(
        "GET",
        "/admin/chat/rooms",
        query = mapOf("proId" to proId, "memberId" to memberId),
      ) {
        // Uses the same envelope and unwrapping as rooms, so both calls return a plain list of
        // rooms.
        serverClientJson.decodeFromString(RoomsEnvelope.serializer(), it)
      }
    ) {
      is ServerResult.Ok -> ServerResult.Ok(result.value.items)
      is ServerResult.Err -> result
    }

  companion object {
    /**
     * This is the default limit that messages sends when the caller does not give one.
     */
    const val PAGE = 50
    const val MAX_PAGE = 100
  }
}
