// Part of the shop server stand-in (see ShopServer.kt): members and pros, link reviews, lessons
// (settings, blocks, slots, bookings and their transitions), chat rooms and messages, member care
// (notes, skills, measurements, templates), /me/member, /me/progress, /me/contracts, the home
// screens and the badge counts.
package stubs.server

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

internal object Roles {
    private val db get() = ShopServer.db
    private val LIVE = setOf("requested", "confirmed")

    // region members

    fun memberView(m: Obj): Obj = LinkedHashMap(m).apply {
        remove("userId"); remove("mainProId")
        put("linked", m["userId"] != null)
        put("mainPro", db.users[m.s("mainProId")]?.let { obj("id" to it["id"], "name" to it["name"]) })
        put("contractCount", Records.contractsOf(m.s("id")!!).size)
        val mine = db.bookings.values.filter { it["memberId"] == m["id"] }.map { fresh(it) }
        put("lastLessonDate", mine.filter { it["status"] == "done" }.maxOfOrNull { it.l("startAt")!! }?.let { day(it).toString() })
        put("nextBookingAt", mine.filter { it["status"] in LIVE && it.l("startAt")!! > now() }.minOfOrNull { it.l("startAt")!! })
    }

    fun addMember(u: Map<String, Any?>, name: String, phone: String?, id: String = newId()): Obj {
        val m = obj("id" to id, "name" to name, "phone" to phone, "userId" to db.users.values.firstOrNull { phone != null && it["phone"] == phone }?.get("id"),
            "mainProId" to if ("pro" in u.list("roles")) u["id"] else null, "level" to null, "notes" to "", "source" to "pro",
            "createdAt" to now(), "updatedAt" to now(), "version" to 1L)
        db.members[id] = m
        m.s("mainProId")?.let { room(it, m) }
        return m
    }

    /** The member a contract belongs to: the one with its phone, else a new one. */
    fun memberFor(name: String, phone: String?): Obj? {
        if (name.isBlank() && phone == null) return null
        return db.members.values.firstOrNull { phone != null && it["phone"] == phone }
            ?: obj("id" to newId(), "name" to name, "phone" to phone, "userId" to db.users.values.firstOrNull { phone != null && it["phone"] == phone }?.get("id"),
                "mainProId" to null, "level" to null, "notes" to "", "source" to "contract", "createdAt" to now(), "updatedAt" to now(), "version" to 1L)
                .also { db.members[it.s("id")!!] = it }
    }

    fun importMember(b: Map<String, Any?>) {
        if (db.members[b.s("id")] != null) return
        db.members[b.s("id")!!] = obj("id" to b.s("id"), "name" to b.s("name").orEmpty(), "phone" to b.s("phone"), "userId" to null, "mainProId" to null, "level" to null,
            "notes" to "", "source" to "import", "createdAt" to (b.l("createdAt") ?: now()), "updatedAt" to now(), "version" to 1L)
    }

    /** After a signup or phone change: a member with the same phone or name waits for an admin's link review. */
    fun linkMember(u: Obj) {
        if (db.members.values.any { it["userId"] == u["id"] }) return
        val phone = db.members.values.filter { it["userId"] == null && u["phone"] != null && it["phone"] == u["phone"] }
        val name = db.members.values.filter { it["userId"] == null && it["name"] == u["name"] && it !in phone }
        (phone.map { it to "phone" } + name.map { it to "name" }).forEach { (m, match) ->
            if (db.linkReviews.values.none { it["userId"] == u["id"] && it["memberId"] == m["id"] && it["status"] == "pending" })
                newId().let { db.linkReviews[it] = obj("id" to it, "match" to match, "userId" to u["id"], "memberId" to m["id"], "status" to "pending", "createdAt" to now()) }
        }
    }

    private fun memberOfUser(userId: Any?) = db.members.values.firstOrNull { it["userId"] == userId }

    fun ownsMember(u: Map<String, Any?>, memberId: String) = db.members[memberId]?.let { it["mainProId"] == u["id"] || it["userId"] == u["id"] } == true

    private fun member(q: Req, write: Boolean = false): Obj {
        val m = db.members[q.p("id")] ?: throw notFound()
        Accounts.need(q, if (write) "member.write" else "member.read")
        if (!Accounts.has(q.user, "member.all") && m["mainProId"] != q.user["id"]) throw forbidden()
        return m
    }

    private fun pros() = db.users.values.filter { "pro" in it.list("roles") && it["status"] == "active" }

    // endregion

    // region lessons

    private fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(Accounts.seoul).toLocalDate()
    private fun at(d: LocalDate, minute: Int) = d.atTime(LocalTime.MIDNIGHT).plusMinutes(minute.toLong()).atZone(Accounts.seoul).toInstant().toEpochMilli()

    private fun settings(proId: String): Obj = db.settings.getOrPut(proId) {
        obj("proId" to proId, "lessonMinutes" to 30L, "cancelCutoffHours" to 24L, "minLeadMinutes" to 60L, "windowDays" to 28L, "accepting" to true,
            "hours" to (1..5).map { obj("weekday" to it, "startMin" to 600, "endMin" to 1080) }, "version" to 1L)
    }

    /** A booking with its time-bound status and what the caller may do. */
    private fun fresh(b: Obj): Obj {
        if (b["status"] == "requested" && b.l("startAt")!! < now()) { b["status"] = "expired"; b["updatedAt"] = now() }
        return b
    }

    private fun bookingView(b: Obj, u: Map<String, Any?>): Obj {
        fresh(b)
        val cutoff = b.l("startAt")!! - settings(b.s("proId")!!).l("cancelCutoffHours")!! * 3600_000
        return LinkedHashMap(b).apply {
            put("proName", db.users[b.s("proId")]?.get("name"))
            put("memberName", db.members[b.s("memberId")]?.get("name"))
            put("canCancel", b["status"] in LIVE && (b["proId"] == u["id"] || b["status"] == "requested" || now() < cutoff))
            put("cancelDeadlineAt", cutoff)
        }
    }

    private fun overlaps(aStart: Long, aEnd: Long, bStart: Long, bEnd: Long) = aStart < bEnd && bStart < aEnd

    /** The slot starts of [proId] on [d], with their state for [u]. */
    private fun slots(proId: String, d: LocalDate, u: Map<String, Any?>): List<Obj> {
        val s = settings(proId)
        val len = s.l("lessonMinutes")!!.toInt()
        if (d.isAfter(LocalDate.now(Accounts.seoul).plusDays(s.l("windowDays")!!))) return emptyList()
        val mine = memberOfUser(u["id"])?.get("id")
        return s.list("hours").filterIsInstance<Map<String, Any?>>().filter { it.l("weekday")!!.toInt() == d.dayOfWeek.value }.flatMap { h ->
            (h.l("startMin")!!.toInt()..(h.l("endMin")!!.toInt() - len) step len).map { at(d, it) }
        }.filter { it >= now() + s.l("minLeadMinutes")!! * 60_000 }
            .filter { start -> db.blocks.values.none { it["proId"] == proId && overlaps(start, start + len * 60_000L, it.l("startAt")!!, it.l("endAt")!!) } }
            .map { start ->
                val taken = db.bookings.values.map { fresh(it) }.firstOrNull { it["proId"] == proId && it["status"] in LIVE && overlaps(start, start + len * 60_000L, it.l("startAt")!!, it.l("endAt")!!) }
                obj("startAt" to start, "endAt" to start + len * 60_000L, "state" to when {
                    taken == null -> "free"
                    taken["memberId"] == mine -> "mine"
                    else -> "taken"
                })
            }
    }

    private fun booking(q: Req): Obj {
        val b = db.bookings[q.p("id")] ?: throw notFound()
        val member = db.members[b.s("memberId")]
        if (b["proId"] != q.user["id"] && member?.get("userId") != q.user["id"] && !Accounts.has(q.user, "lesson.manage.all")) throw forbidden()
        return fresh(b)
    }

    private fun move(q: Req, from: Set<String>, to: String, also: (Obj) -> Unit = {}): Obj {
        val b = booking(q)
        if (b["status"] !in from) throw conflict("bad_status")
        bump(b, q.body.l("version"))
        b["status"] = to
        also(b)
        return obj("booking" to bookingView(b, q.user))
    }

    // endregion

    // region chat

    private fun room(proId: String, m: Map<String, Any?>): Obj {
        db.rooms.values.filter { it["memberId"] == m["id"] && it["proId"] != proId }.forEach { it["status"] = "closed" }
        return db.rooms.values.firstOrNull { it["proId"] == proId && it["memberId"] == m["id"] }?.also { it["status"] = "active" }
            ?: obj("id" to newId(), "proId" to proId, "memberId" to m["id"], "status" to "active", "lastSeq" to 0L, "proRead" to 0L, "memberRead" to 0L)
                .also { db.rooms[it.s("id")!!] = it }
    }

    private fun isPro(r: Map<String, Any?>, u: Map<String, Any?>) = r["proId"] == u["id"]
    private fun inRoom(r: Map<String, Any?>, u: Map<String, Any?>) = isPro(r, u) || db.members[r.s("memberId")]?.get("userId") == u["id"]

    private fun roomView(r: Obj, u: Map<String, Any?>): Obj {
        val pro = db.users[r.s("proId")]
        val m = db.members[r.s("memberId")]
        val last = db.messages.lastOrNull { it["roomId"] == r["id"] && it["deleted"] != true }
        val mine = if (isPro(r, u)) r.l("proRead")!! else r.l("memberRead")!!
        return obj("id" to r["id"], "status" to r["status"], "pro" to obj("id" to pro?.get("id"), "name" to pro?.get("name"), "linked" to true),
            "member" to obj("id" to m?.get("id"), "name" to m?.get("name"), "linked" to (m?.get("userId") != null)),
            "lastSeq" to r["lastSeq"], "lastMessageAt" to last?.get("createdAt"), "lastPreview" to last?.let { it.s("body") ?: if (it["kind"] == "video") "동영상" else "사진" },
            "unread" to db.messages.count { it["roomId"] == r["id"] && it.l("seq")!! > mine && it["senderId"] != u["id"] && it["deleted"] != true },
            "myLastReadSeq" to mine, "otherLastReadSeq" to if (isPro(r, u)) r["memberRead"] else r["proRead"],
            "canSend" to (r["status"] == "active" && inRoom(r, u)))
    }

    private fun myRooms(u: Map<String, Any?>) = db.rooms.values.filter { inRoom(it, u) }
    private fun unread(u: Map<String, Any?>) = myRooms(u).sumOf { (roomView(it, u)["unread"] as Int) }

    private fun messageView(m: Obj, u: Map<String, Any?>): Obj = LinkedHashMap(m).apply {
        put("mine", m["senderId"] == u["id"])
        put("media", db.media[m.s("mediaId")]?.let { obj("id" to it["id"], "kind" to it["kind"], "durationMs" to it["durationMs"], "hasThumb" to it["hasThumb"], "width" to it["width"], "height" to it["height"]) })
        remove("mediaId")
    }

    // endregion

    // region care

    private fun noteView(n: Obj, forMember: Boolean): Obj = LinkedHashMap(n).apply {
        put("proName", db.users[n.s("proId")]?.get("name"))
        put("media", n.list("mediaIds").mapNotNull { db.media[it.toString()] }.map { obj("id" to it["id"], "kind" to it["kind"], "durationMs" to it["durationMs"], "hasThumb" to it["hasThumb"]) })
        remove("mediaIds"); remove("proId"); remove("memberId")
        if (forMember) remove("privateMemo")
    }

    private fun progress(m: Obj, cursor: Int, forMember: Boolean): Obj {
        val notes = db.notes.values.filter { it["memberId"] == m["id"] && (!forMember || it["visible"] == true) }.sortedByDescending { it.s("lessonDate") + it.l("createdAt") }
        val page = notes.drop(cursor).take(20)
        return obj("memberId" to m["id"], "level" to m["level"], "skills" to skills(m.s("id")!!),
            "notes" to page.map { noteView(it, forMember) }, "measurements" to db.measurements.values.filter { it["memberId"] == m["id"] }.map { LinkedHashMap(it).apply { remove("memberId") } },
            "next" to if (cursor + 20 < notes.size) (cursor + 20).toString() else null)
    }

    private fun skills(memberId: String) = db.skills[memberId]?.values?.toList() ?: emptyList<Any?>()

    private fun writeNote(q: Req, n: Obj) {
        for (k in listOf("lessonDate", "practiced", "comments", "homework", "privateMemo", "visible", "mediaIds", "bookingId")) if (q.body.containsKey(k)) n[k] = q.body[k]
    }

    // endregion

    fun badges(u: Obj, seenAt: Long): Obj {
        val member = memberOfUser(u["id"])
        return obj(
            "chatUnread" to unread(u),
            "lessonRequests" to db.bookings.values.map { fresh(it) }.count { it["proId"] == u["id"] && it["status"] == "requested" },
            "lessonChanges" to db.bookings.values.count { member != null && it["memberId"] == member["id"] && it.l("updatedAt")!! > seenAt && it["changedBy"] == "pro" },
            "linkReviews" to if (Accounts.has(u, "member.verify")) db.linkReviews.values.count { it["status"] == "pending" } else 0,
            "roleRequests" to if (Accounts.has(u, "people.manage")) db.roleRequests.values.count { it["status"] == "pending" } else 0,
        )
    }

    fun register() {
        fun r(spec: String, public: Boolean = false, handler: (Req) -> Any?) = ShopServer.route(spec, public, handler)
        r("GET /members") { q ->
            Accounts.need(q, "member.read")
            val text = q.q("q")?.trim().orEmpty()
            val digits = text.filter(Char::isDigit)
            val all = db.members.values.filter { Accounts.has(q.user, "member.all") || it["mainProId"] == q.user["id"] }
                .filter { text.isEmpty() || it.s("name").orEmpty().contains(text) || (digits.length >= 3 && it.s("phone").orEmpty().contains(digits)) }
                .sortedBy { it.s("name") }
            val from = q.q("cursor")?.toIntOrNull() ?: 0
            val limit = q.q("limit")?.toIntOrNull() ?: 50
            Records.log(q.user, "member.list", "member", count = all.size)
            obj("items" to all.drop(from).take(limit).map { memberView(it) }, "next" to if (from + limit < all.size) (from + limit).toString() else null)
        }
        r("POST /members") { q ->
            Accounts.need(q, "member.write")
            val phone = q.body.s("phone")?.filter(Char::isDigit)?.ifEmpty { null }
            db.members[q.body.s("id")]?.let { return@r obj("member" to memberView(it), "created" to false) }
            val same = db.members.values.firstOrNull { phone != null && it["phone"] == phone }
            if (same != null) {
                if (same["mainProId"] != null && same["mainProId"] != q.user["id"]) throw conflict("member_has_pro")
                if ("pro" in q.user.list("roles")) { same["mainProId"] = q.user["id"]; bump(same, null); room(q.user.s("id")!!, same) }
                return@r obj("member" to memberView(same), "created" to false)
            }
            obj("member" to memberView(addMember(q.user, q.body.s("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw bad("이름을 써 주세요."), phone, q.body.s("id") ?: newId())), "created" to true)
        }
        r("GET /members/link-reviews") { q ->
            Accounts.need(q, "member.verify")
            obj("items" to db.linkReviews.values.filter { q.q("status") == null || it["status"] == q.q("status") }.map { lr ->
                val u = db.users[lr.s("userId")]
                val m = db.members[lr.s("memberId")]
                obj("id" to lr["id"], "match" to lr["match"], "createdAt" to lr["createdAt"], "user" to obj("id" to u?.get("id"), "name" to u?.get("name"), "phone" to u?.get("phone")),
                    "member" to m?.let { mv -> memberView(mv).filterKeys { it in setOf("id", "name", "phone", "mainPro", "contractCount") } })
            })
        }
        r("POST /members/link-reviews/{id}/{action}") { q ->
            Accounts.need(q, "member.verify")
            val lr = db.linkReviews[q.p("id")] ?: throw notFound()
            if (lr["status"] != "pending" || q.p("action") !in setOf("link", "dismiss")) throw conflict("bad_status")
            if (q.p("action") == "link") {
                val m = db.members.getValue(lr.s("memberId")!!)
                if (m["userId"] != null) throw conflict("bad_status")
                m["userId"] = lr["userId"]; bump(m, null)
                lr["status"] = "linked"
                db.linkReviews.values.filter { it["status"] == "pending" && (it["userId"] == lr["userId"] || it["memberId"] == lr["memberId"]) }.forEach { it["status"] = "dismissed" }
            } else lr["status"] = "dismissed"
            obj("review" to lr)
        }
        r("GET /members/{id}") { q ->
            val m = member(q)
            Records.log(q.user, "member.read", "member", m.s("name"))
            obj("member" to memberView(m), "contracts" to if (Accounts.has(q.user, "contract.read")) Records.contractsOf(m.s("id")!!) else null,
                "upcoming" to db.bookings.values.map { fresh(it) }.filter { it["memberId"] == m["id"] && it["status"] in LIVE && it.l("startAt")!! > now() }
                    .sortedBy { it.l("startAt") }.map { obj("id" to it["id"], "startAt" to it["startAt"], "endAt" to it["endAt"], "status" to it["status"]) })
        }
        r("PATCH /members/{id}") { q ->
            val m = member(q, write = true)
            bump(m, q.body.l("version"))
            for (k in listOf("name", "phone", "notes", "level")) q.body[k]?.let { m[k] = it }
            obj("member" to memberView(m))
        }
        r("POST /members/{id}/release") { q ->
            val m = member(q, write = true)
            bump(m, q.body.l("version"))
            m["mainProId"] = null
            db.rooms.values.filter { it["memberId"] == m["id"] }.forEach { it["status"] = "closed" }
            obj("member" to memberView(m))
        }
        r("PUT /members/{id}/pro") { q ->
            Accounts.need(q, "people.manage")
            val m = db.members[q.p("id")] ?: throw notFound()
            bump(m, q.body.l("version"))
            val proId = q.body.s("proId")
            if (proId != null && pros().none { it["id"] == proId }) throw bad("프로를 찾을 수 없어요.")
            m["mainProId"] = proId
            if (proId != null) room(proId, m) else db.rooms.values.filter { it["memberId"] == m["id"] }.forEach { it["status"] = "closed" }
            obj("member" to memberView(m))
        }
        r("GET /members/{id}/progress") { q ->
            val m = member(q)
            Records.log(q.user, "progress.read", "member", m.s("name"))
            progress(m, q.q("cursor")?.toIntOrNull() ?: 0, false)
        }
        r("GET /me/progress") { q ->
            Accounts.need(q, "self.progress")
            val m = memberOfUser(q.user["id"]) ?: throw Fail(404, "not_found", "회원 정보가 아직 없어요.", "no_member_profile")
            progress(m, q.q("cursor")?.toIntOrNull() ?: 0, true).apply { remove("memberId") }
        }
        r("GET /templates") { db.templates }
        r("PUT /admin/templates/skills") { q -> Accounts.need(q, "settings.manage"); db.templates["skills"] = q.body; q.body }
        r("PUT /admin/templates/measures") { q -> Accounts.need(q, "settings.manage"); db.templates["measures"] = q.body; q.body }
        r("POST /members/{id}/notes") { q ->
            val m = member(q); Accounts.need(q, "progress.write")
            val id = q.body.s("id") ?: newId()
            db.notes[id]?.let { return@r obj("note" to noteView(it, false)) }
            val n = obj("id" to id, "memberId" to m["id"], "proId" to q.user["id"], "createdAt" to now(), "updatedAt" to now(), "version" to 1L, "visible" to true, "mediaIds" to emptyList<Any>())
            writeNote(q, n)
            db.notes[id] = n
            obj("note" to noteView(n, false))
        }
        r("PATCH /notes/{id}") { q ->
            Accounts.need(q, "progress.write")
            val n = db.notes[q.p("id")] ?: throw notFound()
            bump(n, q.body.l("version"))
            writeNote(q, n)
            obj("note" to noteView(n, false))
        }
        r("DELETE /notes/{id}") { q ->
            Accounts.need(q, "progress.write")
            val n = db.notes[q.p("id")] ?: throw notFound()
            bump(n, q.q("version")?.toLongOrNull())
            db.notes.remove(q.p("id")); null
        }
        r("PUT /members/{id}/skills") { q ->
            val m = member(q); Accounts.need(q, "progress.write")
            val s = db.skills.getOrPut(m.s("id")!!) { LinkedHashMap() }
            q.body.list("items").filterIsInstance<Map<String, Any?>>().forEach { s[it.s("itemId")!!] = obj("itemId" to it["itemId"], "status" to it["status"], "updatedAt" to now()) }
            q.body["level"]?.let { m["level"] = it; bump(m, null) }
            obj("skills" to skills(m.s("id")!!), "level" to m["level"])
        }
        r("POST /members/{id}/measurements") { q ->
            val m = member(q); Accounts.need(q, "progress.write")
            val id = q.body.s("id") ?: newId()
            val x = db.measurements.getOrPut(id) { obj("id" to id, "memberId" to m["id"], "itemId" to q.body["itemId"], "value" to q.body.d("value"), "measuredOn" to q.body["measuredOn"], "note" to q.body["note"], "createdAt" to now()) }
            obj("measurement" to LinkedHashMap(x).apply { remove("memberId") })
        }
        r("DELETE /measurements/{id}") { q -> Accounts.need(q, "progress.write"); db.measurements.remove(q.p("id")) ?: throw notFound(); null }

        r("GET /pros") { q ->
            obj("items" to pros().map { p -> obj("id" to p["id"], "name" to p["name"], "memberCount" to db.members.values.count { it["mainProId"] == p["id"] }, "accepting" to settings(p.s("id")!!)["accepting"]) })
        }
        r("GET /lessons/settings") { q -> obj("settings" to settings(q.q("proId") ?: q.user.s("id")!!)) }
        r("PUT /lessons/settings") { q ->
            val proId = q.q("proId") ?: q.user.s("id")!!
            if (proId != q.user["id"]) Accounts.need(q, "lesson.manage.all") else Accounts.need(q, "lesson.manage")
            val s = settings(proId)
            bump(s, q.body.l("version"))
            for (k in listOf("lessonMinutes", "cancelCutoffHours", "minLeadMinutes", "windowDays", "accepting", "hours")) if (q.body.containsKey(k)) s[k] = q.body[k]
            obj("settings" to s)
        }
        r("GET /lessons/blocks") { q ->
            val proId = q.q("proId") ?: q.user.s("id")!!
            val from = q.q("from")?.toLongOrNull() ?: 0L
            val to = q.q("to")?.toLongOrNull() ?: Long.MAX_VALUE
            obj("items" to db.blocks.values.filter { it["proId"] == proId && overlaps(from, to, it.l("startAt")!!, it.l("endAt")!!) }.map { LinkedHashMap(it).apply { remove("proId") } })
        }
        r("POST /lessons/blocks") { q ->
            Accounts.need(q, "lesson.manage")
            val b = q.body
            if ((b.l("endAt") ?: 0) <= (b.l("startAt") ?: 0)) throw bad("끝나는 시각이 시작보다 늦어야 해요.")
            val block = db.blocks.getOrPut(b.s("id") ?: newId()) { obj("id" to (b.s("id") ?: newId()), "proId" to q.user["id"], "startAt" to b.l("startAt"), "endAt" to b.l("endAt"), "reason" to b["reason"]) }
            val conflicts = db.bookings.values.map { fresh(it) }.filter { it["proId"] == q.user["id"] && it["status"] in LIVE && overlaps(block.l("startAt")!!, block.l("endAt")!!, it.l("startAt")!!, it.l("endAt")!!) }
            obj("block" to LinkedHashMap(block).apply { remove("proId") }, "conflicts" to conflicts.map { bookingView(it, q.user) })
        }
        r("DELETE /lessons/blocks/{id}") { q ->
            val b = db.blocks[q.p("id")] ?: throw notFound()
            if (b["proId"] != q.user["id"]) Accounts.need(q, "lesson.manage.all")
            db.blocks.remove(q.p("id")); null
        }
        r("GET /lessons/slots") { q ->
            val proId = q.q("proId") ?: memberOfUser(q.user["id"])?.s("mainProId") ?: throw bad("담당 프로가 아직 없어요.", "no_main_pro")
            val pro = db.users[proId] ?: throw notFound()
            val from = LocalDate.parse(q.q("from") ?: LocalDate.now(Accounts.seoul).toString())
            val to = LocalDate.parse(q.q("to") ?: from.plusDays(6).toString())
            val s = settings(proId)
            obj("proId" to proId, "proName" to pro["name"], "lessonMinutes" to s["lessonMinutes"], "accepting" to s["accepting"],
                "days" to generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.take(62).map { d -> obj("date" to d.toString(), "slots" to slots(proId, d, q.user)) }.toList())
        }
        r("GET /lessons/bookings") { q ->
            val from = q.q("from")?.toLongOrNull() ?: 0L
            val to = q.q("to")?.toLongOrNull() ?: Long.MAX_VALUE
            val rows = if (q.q("role") == "member") {
                val m = memberOfUser(q.user["id"]) ?: return@r obj("items" to emptyList<Any>())
                db.bookings.values.filter { it["memberId"] == m["id"] }
            } else {
                val proId = q.q("proId") ?: q.user.s("id")
                if (proId != q.user["id"]) Accounts.need(q, "lesson.manage.all") else Accounts.need(q, "lesson.read")
                db.bookings.values.filter { it["proId"] == proId }
            }
            obj("items" to rows.map { fresh(it) }.filter { overlaps(from, to, it.l("startAt")!!, it.l("endAt")!!) && (q.q("status") == null || it["status"] in q.q("status")!!.split(',')) }
                .sortedBy { it.l("startAt") }.map { bookingView(it, q.user) })
        }
        r("POST /lessons/bookings") { q ->
            val b = q.body
            db.bookings[b.s("id")]?.let { return@r obj("booking" to bookingView(it, q.user)) }
            val startAt = b.l("startAt") ?: throw bad("시각이 없어요.")
            val byPro = b.s("memberId") != null
            val (proId, member) = if (byPro) {
                Accounts.need(q, "lesson.manage")
                q.user.s("id")!! to (db.members[b.s("memberId")] ?: throw notFound())
            } else {
                Accounts.need(q, "lesson.book")
                val m = memberOfUser(q.user["id"]) ?: throw Fail(404, "not_found", "회원 정보가 아직 없어요.", "no_member_profile")
                (m.s("mainProId") ?: throw bad("담당 프로가 아직 없어요.", "no_main_pro")) to m
            }
            val len = settings(proId).l("lessonMinutes")!! * 60_000
            val open = slots(proId, day(startAt), q.user)
            val slot = open.firstOrNull { it.l("startAt") == startAt }
            if ((slot != null && slot["state"] != "free") || db.bookings.values.any { it["proId"] == proId && fresh(it)["status"] in LIVE && overlaps(startAt, startAt + len, it.l("startAt")!!, it.l("endAt")!!) })
                throw conflict("slot_taken")
            if (slot == null && !byPro) {
                val nearest = (0L..6L).flatMap { slots(proId, day(startAt).plusDays(it), q.user) }.filter { it["state"] == "free" }
                    .sortedBy { Math.abs(it.l("startAt")!! - startAt) }.take(3).map { it.l("startAt") }
                throw conflict("slot_closed", obj("nearest" to nearest))
            }
            if (!byPro && (settings(proId)["accepting"] != true)) throw conflict("slot_closed", obj("nearest" to emptyList<Any>()))
            if (!byPro && db.bookings.values.count { it["memberId"] == member["id"] && fresh(it)["status"] in LIVE && it.l("startAt")!! > now() } >= 3) throw conflict("booking_limit")
            val booking = obj("id" to (b.s("id") ?: newId()), "proId" to proId, "memberId" to member["id"], "startAt" to startAt, "endAt" to startAt + len,
                "status" to if (byPro) "confirmed" else "requested", "note" to (b.s("note") ?: ""), "declineReason" to null, "cancelReason" to null, "cancelledBy" to null,
                "createdAt" to now(), "updatedAt" to now(), "version" to 1L, "changedBy" to if (byPro) "pro" else "member")
            db.bookings[booking.s("id")!!] = booking
            obj("booking" to bookingView(booking, q.user))
        }
        r("POST /lessons/bookings/{id}/accept") { q -> move(q, setOf("requested"), "confirmed") { it["changedBy"] = "pro" } }
        r("POST /lessons/bookings/{id}/decline") { q -> move(q, setOf("requested"), "declined") { it["declineReason"] = q.body["reason"]; it["changedBy"] = "pro" } }
        r("POST /lessons/bookings/{id}/cancel") { q ->
            val b = booking(q)
            val byPro = b["proId"] == q.user["id"]
            if (!byPro && bookingView(b, q.user)["canCancel"] != true) throw conflict("bad_status")
            move(q, LIVE, "cancelled") { it["cancelReason"] = q.body["reason"]; it["cancelledBy"] = if (byPro) "pro" else "member"; it["changedBy"] = if (byPro) "pro" else "member" }
        }
        r("POST /lessons/bookings/{id}/complete") { q ->
            val result = q.body.s("result")
            if (result !in setOf("done", "no_show")) throw bad("결과를 골라 주세요.")
            move(q, setOf("confirmed", "done", "no_show"), result!!) { it["changedBy"] = "pro" }
        }
        r("GET /home/pro") { q ->
            val today = LocalDate.now(Accounts.seoul)
            val mine = db.bookings.values.map { fresh(it) }.filter { it["proId"] == q.user["id"] }
            obj("today" to mine.filter { it["status"] in LIVE && day(it.l("startAt")!!) == today }.sortedBy { it.l("startAt") }.map { bookingView(it, q.user) },
                "pendingRequests" to mine.filter { it["status"] == "requested" }.sortedBy { it.l("startAt") }.map { bookingView(it, q.user) },
                "chatUnread" to unread(q.user))
        }
        r("GET /me/member") { q ->
            val m = memberOfUser(q.user["id"])
            obj("member" to m?.let { myMember(it) }, "reviewPending" to db.linkReviews.values.any { it["userId"] == q.user["id"] && it["status"] == "pending" })
        }
        r("GET /home/member") { q ->
            val m = memberOfUser(q.user["id"])
            val mine = db.bookings.values.map { fresh(it) }.filter { m != null && it["memberId"] == m["id"] }
            val next = mine.filter { it["status"] in LIVE && it.l("startAt")!! > now() }.minByOrNull { it.l("startAt")!! }
            val note = db.notes.values.filter { m != null && it["memberId"] == m["id"] && it["visible"] == true }.maxByOrNull { it.s("lessonDate") + it.l("createdAt") }
            obj("member" to m?.let { myMember(it) },
                "nextBooking" to next?.let { obj("id" to it["id"], "proName" to db.users[it.s("proId")]?.get("name"), "startAt" to it["startAt"], "endAt" to it["endAt"], "status" to it["status"]) },
                "pendingBookings" to mine.count { it["status"] == "requested" },
                "latestNote" to note?.let { noteView(it, true).filterKeys { k -> k in setOf("id", "lessonDate", "proName", "practiced", "comments", "homework") } },
                "chatUnread" to unread(q.user), "roomId" to db.rooms.values.firstOrNull { m != null && it["memberId"] == m["id"] && it["status"] == "active" }?.get("id"))
        }
        r("GET /me/contracts") { q ->
            Accounts.need(q, "self.contracts")
            val m = memberOfUser(q.user["id"]) ?: return@r obj("items" to emptyList<Any>())
            obj("items" to Records.contractsOf(m.s("id")!!).map { c -> c.filterKeys { it in setOf("id", "contractDate", "amount", "paymentMethods", "paymentAmounts", "joinRoutes", "photoId", "createdAt") } })
        }

        r("GET /chat/rooms") { q -> Accounts.need(q, "chat.use"); obj("items" to myRooms(q.user).map { roomView(it, q.user) }) }
        r("GET /admin/chat/rooms") { q ->
            Accounts.need(q, "chat.read.all")
            obj("items" to db.rooms.values.filter { (q.q("proId") == null || it["proId"] == q.q("proId")) && (q.q("memberId") == null || it["memberId"] == q.q("memberId")) }.map { roomView(it, q.user) })
        }
        r("GET /chat/rooms/{id}/messages") { q ->
            val room = db.rooms[q.p("id")] ?: throw notFound()
            if (!inRoom(room, q.user)) { Accounts.need(q, "chat.read.all"); Records.log(q.user, "chat.read", "chat", db.members[room.s("memberId")]?.s("name")) }
            val all = db.messages.filter { it["roomId"] == room["id"] }
            val limit = q.q("limit")?.toIntOrNull() ?: 50
            val after = q.q("after")?.toLongOrNull()
            val before = q.q("before")?.toLongOrNull()
            val items = when {
                after != null -> all.filter { it.l("seq")!! > after }.take(limit)
                before != null -> all.filter { it.l("seq")!! < before }.takeLast(limit)
                else -> all.takeLast(limit)
            }
            obj("items" to items.map { messageView(it, q.user) }, "deleted" to if (after != null) all.filter { it["deleted"] == true && it.l("seq")!! <= after }.map { it["id"] } else emptyList<Any>(),
                "room" to roomView(room, q.user))
        }
        r("POST /chat/rooms/{id}/messages") { q ->
            Accounts.need(q, "chat.use")
            val room = db.rooms[q.p("id")]?.takeIf { inRoom(it, q.user) } ?: throw notFound()
            db.messages.firstOrNull { it["id"] == q.body.s("id") }?.let { return@r obj("message" to messageView(it, q.user)) }
            if (room["status"] != "active") throw conflict("room_closed")
            val kind = q.body.s("kind") ?: "text"
            if (kind == "text" && q.body.s("body").isNullOrBlank()) throw bad("내용을 써 주세요.")
            if (kind != "text" && db.media[q.body.s("mediaId")] == null) throw bad("파일을 먼저 올려 주세요.", "bad_media")
            room["lastSeq"] = room.l("lastSeq")!! + 1
            val m = obj("id" to (q.body.s("id") ?: newId()), "roomId" to room["id"], "seq" to room["lastSeq"], "senderId" to q.user["id"], "kind" to kind,
                "body" to q.body["body"], "mediaId" to q.body["mediaId"], "createdAt" to now(), "deleted" to false)
            db.messages += m
            room[if (isPro(room, q.user)) "proRead" else "memberRead"] = room["lastSeq"]
            obj("message" to messageView(m, q.user))
        }
        r("POST /chat/rooms/{id}/read") { q ->
            val room = db.rooms[q.p("id")]?.takeIf { inRoom(it, q.user) } ?: throw notFound()
            val key = if (isPro(room, q.user)) "proRead" else "memberRead"
            room[key] = maxOf(room.l(key)!!, minOf(q.body.l("seq") ?: 0L, room.l("lastSeq")!!))
            obj("room" to roomView(room, q.user))
        }
        r("DELETE /chat/messages/{id}") { q ->
            val m = db.messages.firstOrNull { it["id"] == q.p("id") } ?: throw notFound()
            if (m["senderId"] != q.user["id"]) throw forbidden()
            if (now() - m.l("createdAt")!! > 10 * 60_000) throw conflict("too_late")
            m["deleted"] = true; m["body"] = null; m["mediaId"] = null
            null
        }
    }

    private fun myMember(m: Obj): Obj {
        val s = m.s("mainProId")?.let { settings(it) }
        return obj("id" to m["id"], "name" to m["name"], "phone" to m["phone"], "level" to m["level"],
            "mainPro" to db.users[m.s("mainProId")]?.let { obj("id" to it["id"], "name" to it["name"]) },
            "lesson" to s?.let { obj("lessonMinutes" to it["lessonMinutes"], "cancelCutoffHours" to it["cancelCutoffHours"], "accepting" to it["accepting"]) })
    }
}
