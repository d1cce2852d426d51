package com.velnerio.feature.assistant.app

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import stubs.server.ShopServer

/** The stand-in shop server for the server-mode tests: an admin "owner" and the shop's AI key, saved through its API. */
internal object ShopStandIn {
    const val PASSWORD = "test-pass-1234"
    private val http = HttpClient.newHttpClient()
    private lateinit var base: String
    private lateinit var token: String

    /** Starts it empty with the owner and the key, and points the app at it (read when the app builds its container). */
    fun start() {
        base = ShopServer.start()
        System.setProperty("velnerio.api.base.url", base)
        ShopServer.reset()
        ShopServer.addUser("owner", PASSWORD, "사장", listOf("member", "admin"), "01012345678")
        val login = call("POST", "/auth/login", """{"loginId":"owner","password":"$PASSWORD","device":{"id":"setup","name":"test","platform":"android"}}""")
        token = Regex(""""accessToken"\s*:\s*"([^"]+)"""").find(login)!!.groupValues[1]
        call("PUT", "/admin/ai/key", """{"key":"sk-ant-shop-key"}""")
    }

    fun stop() {
        System.clearProperty("velnerio.api.base.url")
    }

    /** One call to the stand-in's API as the owner; the answer's body. */
    fun call(method: String, path: String, body: String): String =
        http.send(
            HttpRequest.newBuilder(URI("$base/api/v1$path")).method(method, HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").apply { if (::token.isInitialized) header("Authorization", "Bearer $token") }.build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
}
