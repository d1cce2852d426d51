// Part of the shop server stand-in (see ShopServer.kt): its in-memory data, accounts, sessions with
// refresh rotation, devices, role requests, admin user management, /me, /me/config and /me/badges.
package stubs.server

import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId

internal class Db {
    val users = LinkedHashMap<String, Obj>()
    val passwords = HashMap<String, String>()
    val sessions = HashMap<String, Obj>()
    val refresh = HashMap<String, String>()
    val access = HashMap<String, Obj>()
    val devices = LinkedHashMap<String, Obj>()
    val roleRequests = LinkedHashMap<String, Obj>()
    val failures = HashMap<String, Obj>()
    val ai: Obj = obj("key" to null, "roles" to LinkedHashMap<String, Any?>(), "users" to LinkedHashMap<String, Any?>(), "quality" to obj("scan" to "normal", "assistant" to "normal"), "keyTest" to null)
    val aiUsage = ArrayList<Obj>()
    val accessLog = ArrayList<Obj>()
    val backups = ArrayList<Obj>()
    var seq = 0L
    val records = LinkedHashMap<String, Obj>()
    val stock = LinkedHashMap<String, Obj>()
    val contracts = LinkedHashMap<String, Obj>()
    val media = LinkedHashMap<String, Obj>()
    val mediaBytes = HashMap<String, ByteArray>()
    val imports = LinkedHashMap<String, Obj>()
    val members = LinkedHashMap<String, Obj>()
    val linkReviews = LinkedHashMap<String, Obj>()
    val settings = HashMap<String, Obj>()
    val blocks = LinkedHashMap<String, Obj>()
    val bookings = LinkedHashMap<String, Obj>()
    val rooms = LinkedHashMap<String, Obj>()
    val messages = ArrayList<Obj>()
    val notes = LinkedHashMap<String, Obj>()
    val measurements = LinkedHashMap<String, Obj>()
    val skills = HashMap<String, Obj>()
    var templates: Obj = obj(
        "skills" to obj("levels" to emptyList<Any>(), "statuses" to emptyList<Any>(), "items" to emptyList<Any>()),
        "measures" to obj("items" to emptyList<Any>()),
    )
    val grip: Obj = obj("version" to 0L, "catalog" to obj("brands" to emptyList<Any>(), "brandAliases" to obj(), "grips" to emptyList<Any>()), "seeded" to false)
    val turns = HashMap<String, Obj>()
    val undo = HashMap<String, Obj>()
}

internal object Accounts {
    private val db get() = ShopServer.db
    val seoul: ZoneId = ZoneId.of("Asia/Seoul")
    private const val REFRESH_TTL = 30L * 24 * 3600_000
    private val LOGIN_ID = Regex("[a-z][a-z0-9_]{3,19}")
    private val PHONE = Regex("010\\d{8}|01[16789]\\d{7,8}")

    private val MEMBER = listOf("lesson.book", "chat.use", "self.contracts", "self.progress", "ai.assistant")
    private val PRO = listOf("contract.read", "contract.write", "member.read", "member.write", "progress.write", "lesson.read", "lesson.manage")
    private val STAFF = listOf("inventory.read", "inventory.write", "contract.read", "contract.write", "member.read", "member.write", "member.all", "ai.scan")
    private val ADMIN = listOf(
        "inventory.read", "inventory.write", "inventory.delete", "contract.read", "contract.write", "contract.delete",
        "member.read", "member.write", "member.all", "member.verify", "progress.write", "lesson.read", "lesson.manage",
        "lesson.manage.all", "lesson.book", "chat.use", "chat.read.all", "self.contracts", "self.progress", "ai.scan",
        "ai.assistant", "people.manage", "ai.manage", "logs.read", "settings.manage", "export.data", "pc.use",
    )

    /** Permissions from the roles, then the admin's overrides. */
    fun permissions(u: Map<String, Any?>): List<String> {
        val roles = u.list("roles")
        val set = LinkedHashSet(MEMBER)
        if ("pro" in roles) set += PRO
        if ("staff" in roles) set += STAFF
        if ("admin" in roles) set += ADMIN
        u.o("permOverrides")?.forEach { (k, v) -> if (v == true) set += k else set -= k }
        return set.toList()
    }

    fun view(u: Obj): Obj = LinkedHashMap(u).apply { put("permissions", permissions(u)) }
    fun has(u: Map<String, Any?>, perm: String) = perm in permissions(u)
    fun need(r: Req, perm: String) = needUser(r.user, perm)
    fun needUser(u: Map<String, Any?>, perm: String) { if (!has(u, perm)) throw forbidden() }

    private fun hash(p: String) = MessageDigest.getInstance("SHA-256").digest(p.toByteArray()).joinToString("") { "%02x".format(it) }

    fun create(loginId: String, password: String, name: String, phone: String?, birthDate: String?, roles: List<String>): Obj {
        val u = obj(
            "id" to "u-" + newId().take(8), "name" to name, "loginId" to loginId, "mustChangePassword" to false,
            "phone" to phone, "birthDate" to birthDate, "roles" to roles, "status" to "active",
            "permOverrides" to LinkedHashMap<String, Any?>(), "createdAt" to now(), "lastLoginAt" to null, "version" to 1L,
        )
        db.users[u.s("id")!!] = u
        db.passwords[u.s("id")!!] = hash(password)
        Roles.linkMember(u)
        return u
    }

    fun authenticate(r: Req) {
        val token = r.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val a = token?.let { db.access[it] } ?: throw Fail(401, "unauthorized", "다시 로그인해 주세요.")
        val session = db.sessions[a.s("sessionId")]
        if (session == null || session["ended"] == true) throw Fail(401, "session_revoked", "로그인이 끝났어요. 다시 로그인해 주세요.")
        if (a.l("expiresAt")!! < now()) throw Fail(401, "unauthorized", "로그인이 만료됐어요.")
        val u = db.users[a.s("userId")] ?: throw Fail(401, "session_revoked", "계정을 찾을 수 없어요.")
        if (u["status"] == "suspended") throw Fail(403, "forbidden", "정지된 계정이에요.", "suspended")
        r.user = u
        r.accessToken = token
        db.devices[session.s("deviceId")]?.set("lastUsedAt", now())
        if (u["mustChangePassword"] == true && r.path != "/me/password" && r.path != "/me") throw forbidden("password_change_required")
    }

    /** A new session for [u] on the device in [body]. */
    private fun session(u: Obj, device: Map<String, Any?>?): Obj {
        val platform = device?.s("platform") ?: "android"
        val kind = if (platform.lowercase() in setOf("windows", "macos", "mac", "desktop", "pc", "linux")) "desktop" else "phone"
        if (kind == "desktop" && !has(u, "pc.use")) throw forbidden("pc_not_allowed")
        val deviceId = device?.s("id") ?: newId()
        val d = db.devices.getOrPut(deviceId) { obj("id" to deviceId, "createdAt" to now()) }
        d.putAll(obj("userId" to u.s("id"), "name" to (device?.s("name") ?: "기기"), "platform" to platform, "kind" to kind, "lastUsedAt" to now()))
        db.sessions.values.filter { it["deviceId"] == deviceId && it["ended"] != true }.forEach { end(it) }
        val s = obj("id" to newId(), "userId" to u.s("id"), "deviceId" to deviceId, "ended" to false)
        db.sessions[s.s("id")!!] = s
        u["lastLoginAt"] = now()
        return issue(s, u)
    }

    private fun issue(s: Obj, u: Obj): Obj {
        val access = ShopServer.token()
        val refresh = ShopServer.token()
        val accessExpires = now() + ShopServer.accessTtlMillis
        db.access[access] = obj("sessionId" to s.s("id"), "userId" to u.s("id"), "expiresAt" to accessExpires)
        db.refresh[refresh] = s.s("id")!!
        s["refresh"] = refresh
        s["refreshExpiresAt"] = now() + REFRESH_TTL
        return obj("accessToken" to access, "accessExpiresAt" to accessExpires, "refreshToken" to refresh, "refreshExpiresAt" to s["refreshExpiresAt"], "user" to view(u))
    }

    private fun end(s: Obj) {
        s["ended"] = true
        db.access.values.removeIf { it["sessionId"] == s["id"] }
    }

    fun endSessions(userId: String) = db.sessions.values.filter { it["userId"] == userId }.forEach { end(it) }

    private fun sessionOf(r: Req) = db.sessions[db.access[r.accessToken]?.s("sessionId")]

    private fun validate(b: Map<String, Any?>, needPassword: Boolean = true) {
        val loginId = b.s("loginId")?.trim()?.lowercase().orEmpty()
        if (!LOGIN_ID.matches(loginId)) throw bad("아이디는 영문 소문자로 시작하는 4~20자(영문 소문자·숫자·_)로 써 주세요.", "login_id_invalid")
        if (db.users.values.any { it["loginId"] == loginId }) throw conflict("login_id_taken")
        if (needPassword) checkPassword(b.s("password"))
        if (b.s("name").isNullOrBlank()) throw bad("이름을 써 주세요.", "name_invalid")
        val phone = b.s("phone").orEmpty()
        if (!PHONE.matches(phone)) throw bad("휴대폰 번호를 확인해 주세요.", "phone_invalid")
        if (db.users.values.any { it["phone"] == phone }) throw conflict("phone_taken")
        val birth = runCatching { LocalDate.parse(b.s("birthDate")) }.getOrNull() ?: throw bad("생년월일을 확인해 주세요.", "birth_date_invalid")
        if (birth.plusYears(14).isAfter(LocalDate.now(seoul))) throw bad("만 14세 이상만 가입할 수 있어요.", "age_under_14")
        if (b.b("agreePrivacy") != true) throw bad("개인정보 처리에 동의해 주세요.", "agree_privacy")
        if (b.b("agreeAge14") != true) throw bad("만 14세 이상임을 확인해 주세요.", "agree_age14")
    }

    private fun checkPassword(p: String?) {
        if (p == null || p.length < 8 || p.none { it.isDigit() } || p.none { it.isLetter() }) throw bad("비밀번호는 영문과 숫자를 섞어 8자 이상으로 써 주세요.", "password_weak")
    }

    private fun checkCurrent(r: Req, password: String?) {
        if (password.isNullOrEmpty()) throw bad("비밀번호를 써 주세요.", "password_required")
        if (db.passwords[r.user.s("id")] != hash(password)) throw bad("비밀번호가 맞지 않아요.", "password_wrong")
    }

    private fun request(q: Obj): Obj = LinkedHashMap(q).apply {
        db.users[q.s("userId")]?.let { put("user", obj("id" to it["id"], "name" to it["name"], "phone" to it["phone"], "roles" to it["roles"])) }
        remove("userId")
    }

    fun register() {
        fun r(spec: String, public: Boolean = false, handler: (Req) -> Any?) = ShopServer.route(spec, public, handler)
        r("GET /auth/setup", true) { obj("needed" to db.users.isEmpty()) }
        r("GET /auth/login-id", true) { q ->
            val id = q.q("loginId")?.trim()?.lowercase().orEmpty()
            when {
                id in setOf("admin", "root", "system", "manager") -> obj("available" to false, "reason" to "reserved")
                !LOGIN_ID.matches(id) -> obj("available" to false, "reason" to "invalid")
                db.users.values.any { it["loginId"] == id } -> obj("available" to false, "reason" to "taken")
                else -> obj("available" to true)
            }
        }
        r("POST /auth/signup", true) { q ->
            if (db.users.isEmpty()) throw forbidden("setup_needed")
            validate(q.body)
            val b = q.body
            session(create(b.s("loginId")!!.trim().lowercase(), b.s("password")!!, b.s("name")!!.trim(), b.s("phone"), b.s("birthDate"), listOf("member")), b.o("device"))
        }
        r("POST /auth/setup", true) { q ->
            if (db.users.isNotEmpty()) throw conflict("setup_done")
            if (q.body.s("setupCode")?.trim() != ShopServer.setupCode) throw bad("설치 코드가 맞지 않아요.", "setup_code_wrong")
            validate(q.body)
            val b = q.body
            session(create(b.s("loginId")!!.trim().lowercase(), b.s("password")!!, b.s("name")!!.trim(), b.s("phone"), b.s("birthDate"), listOf("member", "admin")), b.o("device"))
        }
        r("POST /auth/login", true) { q ->
            val loginId = q.body.s("loginId")?.trim()?.lowercase().orEmpty()
            val fails = db.failures.getOrPut(loginId) { obj("count" to 0L, "until" to 0L) }
            val wait = (fails.l("until")!! - now()) / 1000
            if (wait > 0) throw Fail(429, "too_many_attempts", "잠시 후 다시 시도해 주세요.", "login_locked", retryAfter = wait)
            val u = db.users.values.firstOrNull { it["loginId"] == loginId }
            if (u == null || db.passwords[u.s("id")] != hash(q.body.s("password").orEmpty())) {
                fails["count"] = fails.l("count")!! + 1
                if (fails.l("count")!! >= 5) { fails["until"] = now() + 60_000; fails["count"] = 0L }
                throw Fail(401, "unauthorized", "아이디나 비밀번호가 맞지 않아요.", "password_wrong")
            }
            db.failures.remove(loginId)
            if (u["status"] == "suspended") throw forbidden("suspended")
            if (q.body.b("endPrevious") == true) endSessions(u.s("id")!!)
            session(u, q.body.o("device"))
        }
        r("POST /auth/refresh", true) { q ->
            val token = q.body.s("refreshToken").orEmpty()
            val s = db.sessions[db.refresh[token]]
            if (s == null || s["ended"] == true || s["refresh"] != token || s.l("refreshExpiresAt")!! < now()) {
                // A spent token used again ends its session: someone else holds the newer one.
                if (s != null && s["refresh"] != token) end(s)
                throw Fail(401, "session_revoked", "로그인이 끝났어요. 다시 로그인해 주세요.")
            }
            db.refresh.remove(token)
            db.access.values.removeIf { it["sessionId"] == s["id"] }
            issue(s, db.users.getValue(s.s("userId")!!))
        }
        r("POST /auth/logout", true) { q ->
            db.sessions[db.refresh[q.body.s("refreshToken")]]?.let { end(it) }
            obj()
        }
        r("GET /me") { q -> obj("user" to view(q.user)) }
        r("POST /me/password") { q ->
            checkCurrent(q, q.body.s("currentPassword"))
            checkPassword(q.body.s("newPassword"))
            db.passwords[q.user.s("id")!!] = hash(q.body.s("newPassword")!!)
            q.user["mustChangePassword"] = false
            bump(q.user, null)
            endSessions(q.user.s("id")!!)
            session(q.user, q.body.o("device"))
        }
        r("PUT /me/phone") { q ->
            checkCurrent(q, q.body.s("password"))
            val phone = q.body.s("phone").orEmpty()
            if (!PHONE.matches(phone)) throw bad("휴대폰 번호를 확인해 주세요.", "phone_invalid")
            if (db.users.values.any { it["phone"] == phone && it !== q.user }) throw conflict("phone_taken")
            q.user["phone"] = phone
            bump(q.user, null)
            Roles.linkMember(q.user)
            obj("user" to view(q.user))
        }
        r("GET /me/devices") { q -> obj("devices" to devices(q.user.s("id")!!, sessionOf(q)?.s("deviceId"))) }
        r("DELETE /me/devices/{id}") { q -> forget(q.user.s("id")!!, q.p("id")) }
        r("POST /me/role-requests") { q ->
            val role = q.body.s("role")
            if (role !in listOf("staff", "pro")) throw bad("요청할 수 없는 역할이에요.")
            if (role in q.user.list("roles")) throw conflict("role_held")
            if (db.roleRequests.values.any { it["userId"] == q.user["id"] && it["role"] == role && it["status"] == "pending" }) throw conflict("already_requested")
            val rq = obj("id" to newId(), "role" to role, "note" to q.body["note"], "status" to "pending", "createdAt" to now(), "decidedAt" to null, "userId" to q.user["id"])
            db.roleRequests[rq.s("id")!!] = rq
            obj("request" to request(rq))
        }
        r("GET /me/role-requests") { q -> obj("requests" to db.roleRequests.values.filter { it["userId"] == q.user["id"] }.reversed().map { request(it) }) }
        r("GET /admin/users") { q -> need(q, "people.manage"); obj("users" to db.users.values.map { view(it) }) }
        r("POST /admin/users/{id}/temp-password") { q ->
            need(q, "people.manage")
            val u = db.users[q.p("id")] ?: throw notFound()
            val temp = (1..10).map { "abcdefghjkmnpqrstuvwxyz23456789"[ShopServer.token()[it].code % 31] }.joinToString("") + "7a"
            db.passwords[u.s("id")!!] = hash(temp)
            u["mustChangePassword"] = true
            bump(u, null)
            endSessions(u.s("id")!!)
            obj("tempPassword" to temp)
        }
        r("PATCH /admin/users/{id}") { q ->
            need(q, "people.manage")
            val u = db.users[q.p("id")] ?: throw notFound()
            bump(u, q.body.l("version"))
            for (k in listOf("name", "phone", "birthDate", "roles", "permOverrides", "status")) if (q.body[k] != null) u[k] = q.body[k]
            if (q.body["status"] == "suspended") endSessions(u.s("id")!!)
            Roles.linkMember(u)
            obj("user" to view(u))
        }
        r("GET /admin/role-requests") { q ->
            need(q, "people.manage")
            obj("requests" to db.roleRequests.values.filter { q.q("status") == null || it["status"] == q.q("status") }.map { request(it) })
        }
        r("POST /admin/role-requests/{id}/approve") { q ->
            need(q, "people.manage")
            val rq = decide(q, "approved")
            val u = db.users.getValue(rq.s("userId")!!)
            u["roles"] = (u.list("roles") + rq["role"]).distinct()
            q.body.o("permOverrides")?.let { (u.getOrPut("permOverrides") { LinkedHashMap<String, Any?>() } as Obj).putAll(it) }
            bump(u, null)
            obj("request" to request(rq), "user" to view(u))
        }
        r("POST /admin/role-requests/{id}/reject") { q -> need(q, "people.manage"); obj("request" to request(decide(q, "rejected"))) }
        r("GET /admin/users/{id}/devices") { q -> need(q, "people.manage"); obj("devices" to devices(q.p("id"), null)) }
        r("DELETE /admin/users/{id}/devices/{deviceId}") { q -> need(q, "people.manage"); forget(q.p("id"), q.p("deviceId")) }
        r("POST /admin/users/{id}/logout-all") { q -> need(q, "people.manage"); endSessions(q.p("id")); obj() }
        r("GET /me/config") { q -> config(q.user) }
        r("GET /me/badges") { q -> Roles.badges(q.user, q.q("seenAt")?.toLongOrNull() ?: 0L) }
    }

    private fun decide(q: Req, status: String): Obj {
        val rq = db.roleRequests[q.p("id")] ?: throw notFound()
        if (rq["status"] != "pending") throw conflict("bad_status")
        rq["status"] = status
        rq["decidedAt"] = now()
        return rq
    }

    private fun devices(userId: String, current: String?) = db.devices.values.filter { it["userId"] == userId }.map { d ->
        LinkedHashMap(d).apply {
            remove("userId")
            put("loggedIn", db.sessions.values.any { it["deviceId"] == d["id"] && it["ended"] != true })
            put("current", d["id"] == current)
        }
    }

    private fun forget(userId: String, deviceId: String): Obj {
        val d = db.devices[deviceId]?.takeIf { it["userId"] == userId } ?: throw notFound()
        db.sessions.values.filter { it["deviceId"] == d["id"] }.forEach { end(it) }
        db.devices.remove(deviceId)
        return obj()
    }

    /** The modes a user's roles open: tabs, home cards and menus of each. */
    private fun config(u: Obj): Obj {
        val roles = u.list("roles")
        val modes = ArrayList<Obj>()
        fun mode(key: String, label: String, tabs: List<String>, cards: List<String>, menus: List<String>) =
            modes.add(obj("key" to key, "label" to label, "tabs" to tabs, "homeCards" to cards, "menus" to menus))
        if ("admin" in roles) mode("admin", "관리자", listOf("home", "inventory", "contracts", "members", "more"),
            listOf("today_lessons", "pending_requests", "assistant"), listOf("account", "grip", "trash", "backups"))
        if ("staff" in roles) mode("staff", "직원", listOf("home", "inventory", "contracts", "members", "more"), listOf("assistant"), listOf("account", "grip"))
        if ("pro" in roles) mode("pro", "프로", listOf("home", "lessons", "chat", "members", "more"),
            listOf("today_lessons", "pending_requests", "unread_chats", "assistant"), listOf("account", "grip"))
        val member = db.members.values.any { it["userId"] == u["id"] }
        mode("member", "회원", listOf("home", "booking", "chat", "records", "me"),
            if (member) listOf("next_lesson", "my_pro", "latest_note", "assistant") else listOf("no_member_profile", "assistant"),
            listOf("account", "my_contracts", "role_request"))
        return obj("configVersion" to 2, "defaultMode" to modes.first()["key"], "modes" to modes)
    }
}
