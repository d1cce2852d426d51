package com.velnerio.feature.assistant.server

import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.navigation.AppRoutes
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Navigation screens the server can return, collected from the installed assistants plus the
 * built-in deep routes, and [resolve] for a `(screen, args)` the host should open.
 */
class NavResolver(
    private val assistants: List<FeatureAssistant>,
) {

    /**
     * The screen identifiers the server is told it can navigate to: every
     * [FeatureAssistant.navScreens] plus the built-in deep routes, distinct and non-blank. A feature
     * failing to report its screens contributes none; everything else still registers.
     */
    val navs: List<String> =
        assistants
            .flatMap { assistant -> runCatching { assistant.navScreens }.getOrElse { emptyList() } }
            .plus(BUILT_IN_NAVS)
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Resolve a server `nav` `(screen, args)` to a route. Each feature's
     * [FeatureAssistant.resolveNav] is asked first (a failing one is skipped), then the built-in
     * fallback. Returns `null` for a blank or unresolved screen.
     */
    fun resolve(screen: String, args: JsonObject): Any? {
        // Features and the built-in table all see the trimmed key, so surrounding spaces do not
        // change the match.
        val key = screen.trim()
        if (key.isEmpty()) return null
        // List order sets precedence. The first non-null route wins, and a feature can claim a
        // built-in identifier because builtIn runs last.
        for (assistant in assistants) {
            val route = runCatching { assistant.resolveNav(key, args) }.getOrNull()
            if (route != null) return route
        }
        return builtIn(key, args)
    }

    /**
     * Each BUILT_IN_NAVS entry needs a branch in builtIn, or the server is offered a screen that
     * resolves to null.
     */
    companion object {

        /** The deep screens the host knows without an assistant. */
        val BUILT_IN_NAVS: List<String> = listOf(
            "care.member",
            "contract.member",
            "lesson.booking",
            "booking.pick",
            "chat.room",
        )

        /** Identifier -> typed route for the built-in deep destinations. */
        private fun builtIn(screen: String, args: JsonObject): Any? = when (screen) {
            "care.member" -> text(args, "id")?.let { AppRoutes.MemberCare(it) }
            "contract.member" -> text(args, "memberId")?.let { AppRoutes.MemberContracts(it) }
            "lesson.booking" -> text(args, "id")?.let { AppRoutes.LessonBooking(it) }
            "chat.room" -> text(args, "id")?.let { AppRoutes.ChatRoom(it) }
            "booking.pick" -> {
                // The pattern checks shape only, so month 13 passes. A missing or malformed date
                // still opens the screen, just without a date.
                val date = text(args, "date")?.takeIf { isIsoDate(it) }
                AppRoutes.BookingPick(date)
            }
            else -> null
        }

        /**
         * Only JSON strings count. A numeric id such as 42 yields null, so that route is not
         * built.
         */
        private fun text(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

        /** A `YYYY-MM-DD` date string; anything else opens the booking screen without a date. */
        private val ISO_DATE = Regex("""\d{4}-\d{2}-\d{2}""")
        internal fun isIsoDate(text: String): Boolean = ISO_DATE.matches(text)
    }
}
