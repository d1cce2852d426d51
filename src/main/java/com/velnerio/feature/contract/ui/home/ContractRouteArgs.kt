package com.velnerio.feature.contract.ui.home

import com.velnerio.core.ui.components.FlexViewMode
import com.velnerio.feature.contract.ContractHomeRoute
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractCalendar
import com.velnerio.feature.contract.domain.MemberGrouping
import java.time.LocalDate
import java.time.YearMonth

/**
 * Pure parsing/validation of the adaptive Home's deep-link arguments, kept out of the screen so
 * every branch can be tested without a Compose runtime.
 *
 * Field-level rules are strict (tab/view/date only from known values, ids > 0); the
 * *cross-field* rules (which parameters combine and override one another) live here too.
 */
object ContractRouteArgs {

    /** Longest search string a deep link may carry. */
    const val MAX_QUERY = 60

    /**
     * Validated `q`, trimmed and capped at [MAX_QUERY] characters, or null when blank.
     * Case is preserved.
     */
    fun query(raw: String?): String? =
        raw?.trim()?.take(MAX_QUERY)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Validated tab, or null for an unknown value / blank. Matches the enum name
     * case-insensitively or the label exactly.
     */
    fun tab(raw: String?): HomeTab? {
        // Null, blank and whitespace-only input all yield null before any matching, so surrounding
        // spaces never reach the comparison.
        val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Entries are tried in declaration order, and the first match wins if a value fits more
        // than one tab.
        return HomeTab.entries.firstOrNull {
            // "members" and "MEMBERS" both match by name, but a label must match character for
            // character.
            it.name.equals(s, ignoreCase = true) || it.label == s
        }
    }

    /** Resolve the start tab for [args]: Members when asked for, otherwise Contracts. */
    fun homeOf(args: ContractHomeRoute): HomeTab =
        if (tab(args.tab) == HomeTab.Members) HomeTab.Members else HomeTab.Contracts

    /**
     * The view a route asks for, or null when it expresses no view preference. Surrounding
     * whitespace is ignored; the enum name matches case-insensitively, the label exactly.
     */
    fun viewMode(raw: String?): FlexViewMode? {
        // Same rules as tab(): blank yields null, the name ignores case and the label is exact.
        val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return FlexViewMode.entries.firstOrNull {
            it.name.equals(s, ignoreCase = true) || it.label == s
        }
    }

    /** Validated calendar day from `?date=YYYY-MM-DD`, or null. */
    fun calendarDay(args: ContractHomeRoute): LocalDate? =
        ContractCalendar.parseDay(args.date)

    /** Calendar month: the month of a valid `?date`, otherwise the validated `?month=YYYY-MM`. */
    fun calendarMonth(args: ContractHomeRoute): YearMonth? =
        calendarDay(args)?.let { YearMonth.from(it) }
            ?: ContractCalendar.parseMonth(args.month)

    /**
     * The list/calendar view a route asks for, or null when it expresses none. Cross-field rules:
     *  1. an explicit `?view` always wins;
     *  2. with no `?view`, a recognised `?tab=calendar` opens the calendar;
     *  3. otherwise a valid `date`/`month` expresses a calendar selection and implies the calendar.
     */
    fun initialView(args: ContractHomeRoute): FlexViewMode? =
        viewMode(args.view)
            ?: viewMode(args.tab)?.takeIf { it == FlexViewMode.Calendar }
            ?: if (calendarMonth(args) != null) FlexViewMode.Calendar else null

    /** Selection for the contract-id deep link, or null for a non-positive id. */
    fun contractSelection(contractId: Long, visit: Long): ContractSelection.ContractSel? =
        if (contractId > 0) ContractSelection.ContractSel(contractId, visit) else null

    /**
     * Maps a member anchor id back to its member group; null when the id is non-positive or
     * belongs to no group in [contracts].
     */
    fun memberSelection(contracts: List<ContractRecord>, anchorId: Long): ContractSelection.MemberSel? {
        // Ids of zero or below return early, before the contracts are grouped.
        if (anchorId <= 0) return null
        // Groups the given list on each call, so an id with no group in [contracts] yields null.
        val member = MemberGrouping.find(MemberGrouping.group(contracts), null, anchorId)
        // The key comes from the found group, while anchorId is kept as passed in.
        return if (member == null) null else ContractSelection.MemberSel(member.key, anchorId)
    }

    /** Whether [args] opens a detail directly. */
    fun opensSelection(args: ContractHomeRoute): Boolean =
        args.openContractId > 0 || args.openMemberAnchorId > 0
}
