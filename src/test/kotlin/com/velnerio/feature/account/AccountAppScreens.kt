package com.velnerio.feature.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.velnerio.app.AppStartScreens
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import stubs.server.ShopServer

/**
 * The account, settings and grip jobs walked from MainActivity. Sheets open windows of their own,
 * so these helpers look through every window the app has added, the topmost first.
 */
abstract class AccountAppScreens : AppStartScreens() {

    private fun all(text: String, substring: Boolean): List<SemanticsNode> {
        val hits = mutableListOf<SemanticsNode>()
        val match = { s: String -> if (substring) s.contains(text) else s == text }
        nodes { n ->
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { match(it.text) } == true ||
                n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let(match) == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.any(match) == true
            ) hits += n
        }
        return hits
    }

    protected fun seen(text: String, substring: Boolean = false) = all(text, substring).isNotEmpty()

    protected fun count(text: String, substring: Boolean = false) = all(text, substring).size

    protected fun texts(): List<String> {
        val shown = mutableListOf<String>()
        nodes { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { shown += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { shown += "<${it.text}>" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { shown += "[$it]" }
        }
        return shown
    }

    /** Moves the clock (and real time, for the servers' threads) until [done] holds. */
    protected fun until(what: String, timeoutMillis: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) {
            frames(1)
            Thread.sleep(10)
        }
        if (!done()) shot("failed", what.take(40).replace('/', '_'))
        assertTrue("$what; on screen: ${texts()}", done())
    }

    protected fun await(text: String, substring: Boolean = false) = until("\"$text\" shown") { seen(text, substring) }

    protected fun awaitGone(text: String) = until("\"$text\" gone") { !seen(text) }

    /** Taps the nearest clickable holder of [text], in the topmost window that shows it. */
    protected fun tap(text: String, substring: Boolean = false) {
        await(text, substring)
        val node = all(text, substring).firstNotNullOfOrNull { hit ->
            var n: SemanticsNode? = hit
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            n
        }
        assertTrue("nothing clickable holds \"$text\"; on screen: ${texts()}", node != null)
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        frames(8)
    }

    /** Types [value] into the field that shows or is labelled [text]. */
    protected fun enter(text: String, value: String) {
        await(text)
        val node = all(text, false).firstNotNullOfOrNull { hit ->
            var n: SemanticsNode? = hit
            while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
            n
        }
        assertTrue("no text field holds \"$text\"; on screen: ${texts()}", node != null)
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frames(2)
    }

    /** Types [value] into the [index]th text field of the topmost window that has fields. */
    protected fun enterAt(index: Int, value: String) {
        lateinit var fields: List<SemanticsNode>
        until("text field $index") {
            fields = roots().map { root ->
                val found = mutableListOf<SemanticsNode>()
                fun walk(n: SemanticsNode) {
                    if (n.config.getOrNull(SemanticsActions.SetText) != null) found += n
                    n.children.forEach(::walk)
                }
                walk(root.semanticsOwner.unmergedRootSemanticsNode)
                found
            }.firstOrNull { it.isNotEmpty() }.orEmpty()
            fields.size > index
        }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frames(2)
    }

    /** Scrolls the first vertical list of the topmost window (down, or up by a negative [by]) until [text] is composed. */
    protected fun reveal(text: String, by: Float = 500f) {
        repeat(30) {
            if (seen(text)) return
            var list: SemanticsNode? = null
            nodes { n ->
                if (list == null && n.config.getOrNull(SemanticsActions.ScrollBy) != null &&
                    n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null
                ) list = n
            }
            list?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, by)
            frames(3)
        }
        await(text)
    }

    /** The app in server mode: sign in through the gate as [loginId]. */
    protected fun signIn(loginId: String, password: String) {
        launch()
        await("아이디")
        enter("아이디", loginId)
        enter("비밀번호", password)
        tap("로그인")
        await("전체")
    }

    /** Signs in and opens [row] of the 전체 tab. */
    protected fun openFromAll(loginId: String, password: String, row: String) {
        signIn(loginId, password)
        tap("전체")
        reveal(row)
        tap(row)
    }
}

/** Server mode against the stand-in shop server, which starts empty for each test class. */
abstract class ServerAppScreens : AccountAppScreens() {

    /** Calls the stand-in server as another device would; returns the answer's JSON. */
    protected fun call(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        val request = HttpRequest.newBuilder(URI.create(ShopServer.start() + "/api/v1" + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        val answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        assertTrue("$method $path: ${answer.statusCode()} ${answer.body()}", answer.statusCode() in 200..299)
        return Json.parseToJsonElement(answer.body().ifBlank { "{}" }).jsonObject
    }

    /** An access token for [loginId], signed in on a device of its own. */
    protected fun token(loginId: String, password: String): String =
        call("POST", "/auth/login", """{"loginId":"$loginId","password":"$password","device":{"id":"dev-$loginId","name":"test","platform":"android"}}""")
            .getValue("accessToken").jsonPrimitive.content

    /** The stand-in server's view of the user [id], read by the admin [token]. */
    protected fun user(token: String, id: String): JsonObject =
        call("GET", "/admin/users", token = token).getValue("users").jsonArray.map { it.jsonObject }
            .first { it["id"]?.jsonPrimitive?.content == id }

    companion object {
        const val BOSS_PASSWORD = "pass-word-2"

        /** The admin the jobs start from. */
        fun boss(): String = ShopServer.addUser("boss01", BOSS_PASSWORD, "박사장", listOf("member", "admin"))

        // The mode is read when the application builds its container, before any test method.
        @BeforeClass @JvmStatic
        fun startServer() {
            System.setProperty("velnerio.api.base.url", ShopServer.start())
            ShopServer.reset()
            allowPatch()
        }

        /**
         * The JDK's HttpURLConnection (which Ktor's Android engine uses under Robolectric) refuses
         * PATCH, while Android's own allows it; the JVM's method list gets PATCH in place of TRACE.
         */
        private fun allowPatch() {
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            java.net.HttpURLConnection.getFollowRedirects() // runs the class's static set-up first
            val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
            @Suppress("UNCHECKED_CAST")
            val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
            if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        }

        @AfterClass @JvmStatic
        fun clearServer() {
            System.clearProperty("velnerio.api.base.url")
        }
    }
}
