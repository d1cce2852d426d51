package com.velnerio.feature.contract.assistant

import com.velnerio.feature.contract.ContractHomeRoute
import com.velnerio.feature.contract.MemberHomeRoute
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Maps the assistant's `contract.*` screen targets to the contract feature's own nav routes.
 * External ids are turned into local ids through the supplied `localIdOf` / `memberAnchorOf` lambdas.
 */
object ContractNav {
    const val LIST = "contract.list"

    /** Contract detail. */
    const val DETAIL = "contract.detail"

    /** A member's home. */
    const val MEMBER = "contract.member"

    /**
     * Every target that resolve handles. Any other screen resolves to null.
     */
    val SCREENS: List<String> = listOf(DETAIL, LIST, MEMBER)

    /**
     * Resolves [screen] with its [args] to a route, or null when the screen is unknown or the member
     * cannot be resolved. [memberAnchorOf] maps a member's external id to the local id used for its home.
     */
    fun resolve(
        screen: String,
        args: JsonObject,
        localIdOf: (String) -> Long?,
        memberAnchorOf: (String) -> Long?,
    ): Any? = when (screen) {
        LIST -> {
            // A single day (from == to) is passed as that day; otherwise a "from" of at least
            // yyyy-MM selects its month.
            val from = args.text("from")
            val to = args.text("to")
            // Set only when from and to are both present and equal after trimming.
            val totalDay = from?.takeIf { it == to }
            // A from of "yyyy-MM-dd" with a different or missing to keeps "yyyy-MM". A from
            // shorter than seven characters gives no month.
            val month = from?.takeIf { it != to && it.length >= 7 }?.take(7)
            ContractHomeRoute(query = args.text("q"), month = month, date = totalDay)
        }
        DETAIL -> {
            // Unresolvable id → -1.
            val local = args.text("id")?.let(localIdOf) ?: -1L
            // An unresolved id still routes to contract home with -1 rather than returning null.
            ContractHomeRoute(openContractId = local)
        }
        MEMBER -> {
            // No resolvable member id → no route.
            val local = args.text("memberId")?.let(memberAnchorOf)
            if (local != null) MemberHomeRoute(openMemberAnchorId = local) else null
        }
        else -> null
    }

    /**
     * Only JSON string primitives count. Numbers, booleans, nulls and blank-after-trim values read
     * as null.
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }
}
