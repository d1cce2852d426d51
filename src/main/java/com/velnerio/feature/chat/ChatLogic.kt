package com.velnerio.feature.chat

import com.velnerio.core.ui.time.SeoulTime

/**
 * 채팅 도메인의 순수 로직. 안드로이드 의존이 없다.
 * 화면(composable)은 이 객체의 결과를 표시만 한다 — 분기·정렬·판단을 표시 코드에 섞지 않는다.
 */
object ChatLogic {

    /** 메시지 삭제 허용 창: 전송 후 10분. */
    const val DELETE_WINDOW_MILLIS = 10 * 60 * 1000L

    /** 텍스트 최대 길이. */
    const val TEXT_MAX = 2000

    /** 삭제된 메시지 자리에 보이는 문구. */
    const val DELETED_TEXT = "삭제된 메시지예요"

    /** 닫힌 방 안내 문구. */
    const val CLOSED_TEXT = "지난 대화예요."

    // ---- 서버 모델 ↔ 표시 모델 ----

    fun fromMessage(message: Message): ChatLine = ChatLine(
        id = message.id,
        seq = message.seq,
        mine = message.mine,
        kind = message.kind,
        body = message.body,
        media = message.media,
        createdAt = message.createdAt,
        deleted = message.deleted,
        senderId = message.senderId,
    )

    /** 증분 메시지를 현재 목록에 합친다. 같은 id 는 갱신, 새 id 는 추가. seq 로 정렬. */
    fun merge(current: List<ChatLine>, incoming: List<Message>): List<ChatLine> {
        // Insertion order is kept so that the stable sorts in order() leave lines with equal seq
        // in the order they were seen.
        val byId = LinkedHashMap<String, ChatLine>()
        for (line in current) byId[line.id] = line
        // An incoming copy replaces the current line whole, so state, localThumb and
        // retryMediaPath go back to their defaults.
        for (msg in incoming) byId[msg.id] = fromMessage(msg)
        return order(byId.values.toList())
    }

    /** seq 오름차순(seq 없는 라인은 끝·createdAt 순). */
    fun order(lines: List<ChatLine>): List<ChatLine> {
        val sequenced = lines.filter { it.seq != null }.sortedBy { it.seq }
        val pending = lines.filter { it.seq == null }.sortedBy { it.createdAt }
        // Unsequenced lines always come after every sequenced one, e.g. seq 3, 5, then nulls by
        // createdAt.
        return sequenced + pending
    }

    /** 가장 큰 seq(seq 없는 라인은 0 으로 친다). 비어 있으면 0. */
    fun lastSeq(lines: List<ChatLine>): Long =
        lines.maxOfOrNull { it.seq ?: 0L } ?: 0L

    /**
     * This takes the first sequenced line in list order, so it is the smallest seq only on a list
     * already passed through order().
     */
    fun firstSeq(lines: List<ChatLine>): Long? =
        lines.firstOrNull { it.seq != null }?.seq

    /** 주어진 id 들에 해당하는 라인을 삭제됨으로 표시(자리는 유지). */
    fun markDeleted(lines: List<ChatLine>, ids: Collection<String>): List<ChatLine> {
        if (ids.isEmpty()) return lines
        val idSet = ids.toHashSet()
        return lines.map { line ->
            if (line.id in idSet && !line.deleted) line.copy(deleted = true, body = "", media = null) else line
        }
    }

    // ---- 날짜 구분 ----

    /** 라인의 날짜가 직전 라인의 날짜와 다르면 구분 라벨, 같으면 null. */
    fun dayDivider(previous: ChatLine?, line: ChatLine, nowMillis: Long): String? {
        val curDate = SeoulTime.date(line.createdAt)
        val prevDate = previous?.let { SeoulTime.date(it.createdAt) }
        return if (prevDate == curDate) null else SeoulTime.chatDay(line.createdAt, nowMillis)
    }

    // ---- 읽음 표시 ----

    /**
     * 내 메시지에 붙는 읽음 꼬리표: 가장 최근 내 메시지가 상대에게 읽혔으면 "읽음", 아니면 null.
     * 가장 최근 내 메시지에만 표시한다.
     */
    fun readMark(lines: List<ChatLine>, line: ChatLine, room: Room?): String? {
        if (!line.mine || line.seq == null || room == null) return null
        val lastMine = lines.lastOrNull { it.mine && it.seq != null } ?: return null
        val readUpTo = room.otherLastReadSeq
        // Only the newest sequenced line of mine gets the mark, and only once the other side's
        // read cursor has reached its seq.
        return if (lastMine.id == line.id && readUpTo >= line.seq) "읽음" else null
    }

    /** 상대 메시지 중 최신 seq 가 내 읽음 커서보다 크면 그 seq, 아니면 null. */
    fun unreadTarget(lines: List<ChatLine>, myLastReadSeq: Long): Long? {
        val newest = lines.filterNot { it.mine }.mapNotNull { it.seq }.maxOrNull() ?: return null
        return if (newest > myLastReadSeq) newest else null
    }

    // ---- 삭제 허용 판단 ----

    /** 삭제 가능 조건: 내 라인 · seq 배정됨 · 미삭제 · 창 이내. */
    fun canDelete(line: ChatLine, nowMillis: Long): Boolean =
        line.mine && line.seq != null && !line.deleted &&
            (nowMillis - line.createdAt) <= DELETE_WINDOW_MILLIS

    // ---- 방 목록 ----

    fun preview(room: Room): String =
        room.lastPreview?.takeIf { it.isNotBlank() } ?: "아직 대화가 없어요"

    /** 열린/닫힌 방 분리 + 마지막 메시지 최신순. */
    fun sortRooms(rooms: List<Room>): Pair<List<Room>, List<Room>> {
        // Rooms with no message count as 0, so they sort last.
        fun byRecent(r: Room) = r.lastMessageAt ?: 0L
        val open = rooms.filter { !it.closed }.sortedByDescending(::byRecent)
        val closed = rooms.filter { it.closed }.sortedByDescending(::byRecent)
        return open to closed
    }

    /**
     * 열린 방이 딱 1개면 그 방의 id, 아니면 null.
     * 내가 프로인 방이 하나라도 있거나 그 방의 멤버 id 가 비어 있으면 null.
     */
    fun directRoom(rooms: List<Room>, myId: String): String? {
        val openRooms = rooms.filter { !it.closed }
        if (openRooms.size != 1) return null
        val room = openRooms.first()
        // This checks every room, closed ones included, so being the pro in any past room also
        // gives null.
        if (rooms.any { it.pro.id == myId }) return null
        return if (room.member.id.isNotBlank()) room.id else null
    }

    /**
     * 닫힌(지난) 대화 목록 진입 시 할 일: null=없음, One=그 방으로 바로,
     * Many=지난 대화 목록 화면.
     */
    sealed interface PastRooms {
        data class One(val roomId: String) : PastRooms
        data object Many : PastRooms
    }
    fun pastRoomsAction(closed: List<Room>): PastRooms? = when (closed.size) {
        0 -> null
        1 -> PastRooms.One(closed.first().id)
        else -> PastRooms.Many
    }

    /** 방 상대 이름. 이름이 비면 "상대", 상대가 프로면 뒤에 " 프로" 를 붙인다. */
    fun otherName(room: Room, myId: String): String {
        val other = if (room.pro.id == myId) room.member else room.pro
        val name = other.name.ifBlank { "상대" }
        return if (room.pro.id == myId) name else "$name 프로"
    }

    /** 열린 방들의 미확인 합계. */
    fun totalUnread(rooms: List<Room>): Int = rooms.filter { !it.closed }.sumOf { it.unread }
}
