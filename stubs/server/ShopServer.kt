// Stand-in for the shop's backend server (REST under {base}/api/v1 with bearer tokens), which can't be
// had here. A small in-memory replacement on 127.0.0.1 (JDK HTTP server) that does the real work of
// every endpoint the app calls: accounts and sessions with refresh rotation, admin, lessons, chat,
// care, contracts, inventory and /sync, media, import, and the AI endpoints, which hand on to the LLM
// stand-in (stubs.llm.LlmStub, or -Dvelnerio.server.llm.url). Error bodies are
// {"error":{"code","message","reason"?,"details"?}}.
// Start: ShopServer.start(port = 0) returns the base URL for -Dvelnerio.api.base.url; or run main with
// the port as its argument or -Dvelnerio.server.port. The first admin signs up through /auth/setup with
// the install code ShopServer.setupCode (printed at start; -Dvelnerio.server.setup.code sets it).
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

typealias Obj = MutableMap<String, Any?>

/** A failed call, sent as the error body. */
class Fail(val status: Int, val code: String, message: String, val reason: String? = null, val details: Map<String, Any?>? = null, val retryAfter: Long? = null) :
    Exception(message)

/** Bytes answered as they are. */
class Raw(val bytes: ByteArray, val type: String, val status: Int = 200)

class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val bytes: ByteArray) {
    val params = HashMap<String, String>()
    lateinit var user: Obj
    lateinit var accessToken: String
    val body: Obj by lazy {
        if (bytes.isEmpty()) HashMap() else (plain(Json.parseToJsonElement(bytes.decodeToString())) as? Obj) ?: HashMap()
    }
    fun p(name: String) = params.getValue(name)
    fun q(name: String) = query[name]?.takeIf { it.isNotEmpty() }
}

private class Route(val method: String, val parts: List<String>, val public: Boolean, val handler: (Req) -> Any?)

object ShopServer {
    private var server: HttpServer? = null
    private val routes = ArrayList<Route>()
    private val random = SecureRandom()

    /** The install code that /auth/setup asks of the first admin. */
    @Volatile
    var setupCode: String = ""
        private set

    /** Shop data; a fresh start (or [reset]) empties it. */
    @Volatile
    internal var db = Db()

    /** Milliseconds an access token lives; tests may shorten it. */
    @Volatile
    var accessTtlMillis: Long = 15 * 60_000L

    /** The LLM API the AI endpoints hand on to; the in-process LLM stand-in unless set. */
    internal val llmUrl: String get() = System.getProperty("velnerio.server.llm.url") ?: stubs.llm.LlmStub.start()

    /** Starts on 127.0.0.1:[port] (0 = a free one) with empty data; returns the base URL (without /api/v1). */
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return url(it) }
        if (routes.isEmpty()) { Accounts.register(); Ai.register(); Records.register(); Roles.register() }
        reset()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api/v1") { ex -> try { serve(ex) } finally { ex.close() } }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "shop-stub").apply { isDaemon = true } }
        s.start()
        server = s
        return url(s)
    }

    @Synchronized
    fun stop() { server?.stop(0); server = null }

    /** Empties all data and draws a new install code. */
    fun reset() {
        db = Db()
        setupCode = System.getProperty("velnerio.server.setup.code") ?: (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
    }

    /** Adds an account directly (for tests and the start command), as an admin would; returns its id. */
    fun addUser(loginId: String, password: String, name: String, roles: List<String>, phone: String? = null): String =
        synchronized(db) { Accounts.create(loginId, password, name, phone, null, roles).s("id")!! }

    /** Makes every access token expire now, so the next call has to refresh. */
    fun expireAccessTokens() = synchronized(db) { db.access.values.forEach { it["expiresAt"] = 0L } }

    /** Ends every session of [loginId], as an admin's logout-all does. */
    fun revokeSessions(loginId: String) = synchronized(db) {
        db.users.values.firstOrNull { it["loginId"] == loginId }?.let { Accounts.endSessions(it.s("id")!!) }
    }

    private fun url(s: HttpServer) = "http://127.0.0.1:${s.address.port}"

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("velnerio.server.port")?.toIntOrNull() ?: 8080
        val base = start(port)
        println("Shop server stand-in on $base (app: -Dvelnerio.api.base.url=$base), install code $setupCode, LLM $llmUrl")
        Thread.currentThread().join()
    }

    internal fun route(spec: String, public: Boolean = false, handler: (Req) -> Any?) {
        val (method, path) = spec.split(' ', limit = 2)
        routes += Route(method, path.trim('/').split('/'), public, handler)
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.removePrefix("/api/v1").trim('/')
        val segs = path.split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val req = Req(ex.requestMethod, "/$path", query, headers, ex.requestBody.readBytes())
        val result = try {
            val route = routes.firstOrNull { r -> r.method == req.method && r.parts.size == segs.size && r.parts.indices.all { i -> r.parts[i].startsWith("{") || r.parts[i] == segs[i] } }
                ?: throw Fail(404, "not_found", "찾을 수 없는 주소예요.")
            route.parts.forEachIndexed { i, part -> if (part.startsWith("{")) req.params[part.trim('{', '}')] = segs[i] }
            synchronized(db) {
                if (!route.public) Accounts.authenticate(req)
                route.handler(req)
            }
        } catch (f: Fail) {
            f
        } catch (e: Exception) {
            Fail(500, "internal", "서버에서 문제가 생겼어요. (${e.javaClass.simpleName}: ${e.message})")
        }
        when (result) {
            is Fail -> sendError(ex, result)
            is Raw -> respond(ex, result.status, result.bytes, result.type)
            null, Unit -> respond(ex, 204, ByteArray(0), null)
            else -> respond(ex, 200, json(result).toString().toByteArray(), "application/json")
        }
    }

    private fun sendError(ex: HttpExchange, fail: Fail) {
        fail.retryAfter?.let { ex.responseHeaders.add("Retry-After", it.toString()) }
        val error = mapOf("code" to fail.code, "message" to fail.message, "reason" to fail.reason, "details" to fail.details)
        respond(ex, fail.status, json(mapOf("error" to error.filterValues { it != null })).toString().toByteArray(), "application/json")
    }

    private fun respond(ex: HttpExchange, status: Int, bytes: ByteArray, type: String?) {
        type?.let { ex.responseHeaders.add("Content-Type", it) }
        ex.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
        if (status != 204) ex.responseBody.use { it.write(bytes) }
    }

    internal fun token(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}

// region plain values <-> JSON

fun plain(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull ?: e.contentOrNull
    is JsonObject -> e.mapValuesTo(LinkedHashMap()) { plain(it.value) }
    is JsonArray -> e.mapTo(ArrayList()) { plain(it) }
}

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map { json(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): Obj = linkedMapOf(*pairs)
fun Map<String, Any?>.s(k: String): String? = this[k]?.toString()
fun Map<String, Any?>.l(k: String): Long? = when (val v = this[k]) { is Number -> v.toLong(); is String -> v.toLongOrNull(); else -> null }
fun Map<String, Any?>.d(k: String): Double? = when (val v = this[k]) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); else -> null }
fun Map<String, Any?>.b(k: String): Boolean? = this[k] as? Boolean
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.o(k: String): Obj? = this[k] as? Obj
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.list(k: String): List<Any?> = this[k] as? List<Any?> ?: emptyList()

fun now() = System.currentTimeMillis()
fun newId() = UUID.randomUUID().toString()

fun bad(message: String, reason: String? = null, details: Map<String, Any?>? = null) = Fail(400, "bad_request", message, reason, details)
fun notFound() = Fail(404, "not_found", "찾을 수 없어요.")
fun forbidden(reason: String? = null) = Fail(403, "forbidden", "권한이 없어요.", reason)
fun conflict(reason: String? = null, details: Map<String, Any?>? = null) =
    Fail(409, "conflict", if (reason == null) "다른 곳에서 먼저 바뀌었어요. 새로 불러와 주세요." else "지금 상태에서는 할 수 없어요.", reason, details)

/** Checks the caller's version against [o]'s, then bumps it. */
fun bump(o: Obj, version: Long?) {
    if (version != null && version != o.l("version")) throw conflict()
    o["version"] = (o.l("version") ?: 0) + 1
    o["updatedAt"] = now()
}

// endregion
