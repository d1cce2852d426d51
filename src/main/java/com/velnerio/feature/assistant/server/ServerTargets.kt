package com.velnerio.feature.assistant.server

import com.velnerio.core.ui.assistant.AssistantCard
import com.velnerio.core.ui.assistant.AssistantCardKind
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.AssistantTarget
import com.velnerio.feature.assistant.UnresolvedRoute
import java.time.LocalDate

/**
 * Resolves wire targets against what the device can actually do:
 * 1. a `nav` target resolves to a concrete route through [NavResolver];
 * 2. failing that, a registered screen's own route is used;
 * 3. a ref matching neither stays a bare label under [UnresolvedRoute].
 */
class ServerTargets(
    private val resolver: NavResolver,
    private val screens: Map<String, AssistantScreen>,
) {
    /** The concrete route for a wire target, `null` when none resolves. */
    fun routeOf(target: WireTarget): Any? {
        // A nav that fails to resolve falls through to the screen map instead of returning null.
        target.nav?.let { nav ->
            resolver.resolve(nav.screen, nav.args)?.let { return it }
        }
        return screens[target.ref.trim()]?.route
    }

    /** A wire target as a chip; `null` when it carries no ref at all. */
    fun map(target: WireTarget): AssistantTarget? {
        // A blank ref yields null, which cards() drops through mapNotNull.
        val ref = target.ref.trim().takeIf { it.isNotEmpty() } ?: return null
        // The card is built first so its title can stand in for a blank label, ahead of the screen
        // label and the ref.
        val card = target.card?.let { card(it) }
        return AssistantTarget(
            ref = ref,
            route = routeOf(target) ?: UnresolvedRoute,
            screenLabel = target.label.trim().ifEmpty { card?.title ?: screens[ref]?.label ?: ref },
            card = card,
        )
    }

    /**
     * The navigation suggestions a reply may render inline: at most [max],
     * card-bearing only, first occurrence per ref.
     */
    fun cards(targets: List<WireTarget>, max: Int): List<AssistantTarget> =
        targets.mapNotNull { map(it) }
            .filter { it.card != null }
            .distinctBy { it.ref }
            .take(max)

    /**
     * kindOf matches enum names trimmed and case-insensitively, so "note " and "Note" both give
     * NOTE.
     */
    companion object {
        /** Unknown kinds degrade to NOTE. */
        internal fun kindOf(kind: String): AssistantCardKind =
            AssistantCardKind.entries.firstOrNull { it.name.equals(kind.trim(), ignoreCase = true) }
                ?: AssistantCardKind.NOTE

        internal fun card(card: WireCard): AssistantCard = AssistantCard(
            kind = kindOf(card.kind),
            title = card.title.trim(),
            subtitle = card.subtitle?.trim()?.takeIf { it.isNotEmpty() },
            amount = card.amount,
            // A malformed date loses the date, never the card.
            date = card.date?.trim()?.let { dateOrNull(it) },
        )

        // The shape check runs first. LocalDate.parse still throws on an impossible day such as
        // month 13, and runCatching turns that into null.
        internal fun dateOrNull(text: String): LocalDate? =
            if (NavResolver.isIsoDate(text)) runCatching { LocalDate.parse(text) }.getOrNull() else null
    }
}
