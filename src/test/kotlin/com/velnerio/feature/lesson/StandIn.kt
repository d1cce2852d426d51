package com.velnerio.feature.lesson

import android.os.Looper
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.AndroidServerHttp
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.server.ShopServer

/**
 * The roles tests' way to the stand-in shop server (stubs/server): a fresh server, accounts made as
 * an admin would, and a signed-in ServerClient per account, built the way the app builds it.
 */
object StandIn {
    const val PASSWORD = "test-pass-1234"
    private val base: String by lazy { ShopServer.start(0) }

    /** Empties the server's data. */
    fun reset() {
        base
        allowPatch
        ShopServer.reset()
    }

    /**
     * The JDK's HttpURLConnection (which Ktor's Android engine uses under Robolectric) refuses PATCH,
     * while Android's own allows it; the JVM's method list gets PATCH in place of TRACE.
     */
    private val allowPatch: Unit by lazy {
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        java.net.HttpURLConnection.getFollowRedirects() // runs the class's static set-up first
        val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    fun user(loginId: String, name: String, roles: List<String>, phone: String? = null): String =
        ShopServer.addUser(loginId, PASSWORD, name, roles, phone)

    fun signIn(loginId: String): ServerClient {
        val http = AndroidServerHttp.create()
        val api = ServerApi(base, http)
        val session = SessionManager(api, InMemoryTokenVault())
        runBlocking { session.start(api.login(loginId, PASSWORD, DeviceInfo(name = "test", platform = "android"))) }
        return DefaultServerClient(base, session, http)
    }

    /** Runs the main looper until [read] gives a value (view models post their results there). */
    fun <T : Any> await(timeoutMillis: Long = 10_000, read: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** A pro (김프로, "pro1") with one linked member (박회원, "mem1"); returns (pro, member) clients. */
    fun proWithMember(): Pair<ServerClient, ServerClient> {
        reset()
        user("pro1", "김프로", listOf("member", "pro"), "01011112222")
        user("mem1", "박회원", listOf("member"), "01033334444")
        val pro = signIn("pro1")
        val member = signIn("mem1")
        runBlocking { com.velnerio.feature.care.CareApi(pro).register("reg-1", "박회원", "01033334444") }
        return pro to member
    }

    private fun <T> ok(result: com.velnerio.core.server.ServerResult<T>): T =
        (result as? com.velnerio.core.server.ServerResult.Ok)?.value ?: error("stand-in said $result")

    /** The member's request for the first free slot at least [daysAhead] days ahead. */
    fun request(member: ServerClient, id: String = "b-1", note: String? = null, daysAhead: Long = 2): Booking = runBlocking {
        val api = LessonApi(member)
        val today = com.velnerio.core.ui.time.SeoulTime.date(System.currentTimeMillis())
        val from = com.velnerio.core.ui.time.SeoulTime.plusDays(today, daysAhead.toInt())
        val slots = ok(api.slots(from.toString(), com.velnerio.core.ui.time.SeoulTime.plusDays(from, 11).toString()))
        ok(api.book(id, slots.days.flatMap { it.slots }.first { it.isFree }.startAt, note))
    }

    /** A confirmed 30-minute lesson the pro put in for its member, ended a minute ago (yesterday in the half hour after midnight, Seoul). */
    fun endedLesson(pro: ServerClient): Booking = runBlocking {
        ok(LessonApi(pro).bookForMember("b-past", System.currentTimeMillis() - 31 * 60_000, memberId(pro)))
    }

    fun memberId(pro: ServerClient): String = runBlocking { ok(com.velnerio.feature.care.CareApi(pro).members(null)).items.first().id }

    fun roomId(client: ServerClient): String = runBlocking { ok(com.velnerio.feature.chat.ChatApi(client).rooms()).first().id }

    fun bookings(client: ServerClient, role: String): List<Booking> = runBlocking {
        ok(LessonApi(client).bookings(role, System.currentTimeMillis() - 86_400_000L * 3, System.currentTimeMillis() + 86_400_000L * 40))
    }
}
