package com.velnerio.app

/**
 * Build settings. API_BASE_URL is the shop server's base URL, read from the system property
 * `velnerio.api.base.url` (the README's start command and the tests set it); blank means local mode.
 */
object BuildConfig {
    val API_BASE_URL: String
        get() = System.getProperty("velnerio.api.base.url").orEmpty()
}
