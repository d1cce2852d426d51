package com.velnerio.feature.contract.ui.home

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.common.appJson
import com.velnerio.core.ui.components.FlexViewMode
import com.velnerio.feature.contract.ContractHomeRoute
import com.velnerio.feature.contract.data.ContractStore
import com.velnerio.feature.contract.domain.ContractCalendar
import com.velnerio.feature.contract.domain.ContractCalendarState
import com.velnerio.feature.contract.domain.Member
import com.velnerio.feature.contract.domain.MemberGrouping
import com.velnerio.feature.contract.domain.MemberSort
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.withTimeoutOrNull

/** Contract/member home screen: grouping, selection restore and exit guards. */
class ContractHomeViewModel(
    internal val repository: ContractStore,
    internal val savedStateHandle: SavedStateHandle,
    args: ContractHomeRoute = ContractHomeRoute(),
    val mode: HomeTab = HomeTab.Contracts,
    private val today: () -> LocalDate = { LocalDate.now() },
) : ViewModel() {

    init {
        // Init runs before the property initializers below, so applyRouteArgs only writes
        // savedStateHandle. It uses setSelection rather than select, because select reads
        // selection.value, which is not yet initialized here.
        applyRouteArgs(args)
        viewModelScope.launch { repository.cleanupOrphanScansOnce() }
    }

    private fun applyRouteArgs(args: ContractHomeRoute) {
        // Route args apply once per saved state. After recreation the flag is already set, so the
        // user's later query, view and selection are not overwritten by the original route.
        if (savedStateHandle.get<Boolean>(KEY_ARGS_APPLIED) == true) return
        savedStateHandle[KEY_ARGS_APPLIED] = true

        ContractRouteArgs.query(args.query)?.let { savedStateHandle[KEY_QUERY] = it }
        ContractRouteArgs.initialView(args)?.let { savedStateHandle[KEY_VIEW] = it.name }
        ContractRouteArgs.calendarMonth(args)?.let { savedStateHandle[KEY_CAL_MONTH] = it.toString() }
        ContractRouteArgs.calendarDay(args)?.let { savedStateHandle[KEY_CAL_DAY] = it.toString() }
        if (ContractRouteArgs.opensSelection(args)) {
            savedStateHandle[KEY_SCROLL_TO_SELECTION] = true
        }

        // An explicit contract wins: the member anchor below is ignored when a contract selection
        // was produced.
        ContractRouteArgs.contractSelection(args.openContractId, System.currentTimeMillis())?.let {
            setSelection(it)
            return
        }
        // Opens the member page that owns the anchor contract.
        if (args.openMemberAnchorId > 0L) viewModelScope.launch {
            applyRouteArgsSelection(args, this@ContractHomeViewModel)
        }
    }

    val query: StateFlow<String> = savedStateHandle.getStateFlow(KEY_QUERY, "")

    // An unknown stored name falls back to RECENT rather than failing.
    val sort: StateFlow<MemberSort> = savedStateHandle
        .getStateFlow(KEY_SORT, MemberSort.RECENT.name)
        .map { name -> MemberSort.entries.firstOrNull { it.name == name } ?: MemberSort.RECENT }
        .stateIn(viewModelScope, SharingStarted.Eagerly, MemberSort.RECENT)

    private val _tab = MutableStateFlow(mode)
    val tab: StateFlow<HomeTab> = _tab.asStateFlow()

    /** Switches between the members and the contracts list. */
    fun setTab(value: HomeTab) {
        _tab.value = value
    }

    val viewMode: StateFlow<FlexViewMode> = savedStateHandle
        .getStateFlow(KEY_VIEW, FlexViewMode.List.name)
        .map { name -> FlexViewMode.entries.firstOrNull { it.name == name } ?: FlexViewMode.List }
        .stateIn(viewModelScope, SharingStarted.Eagerly, FlexViewMode.List)

    // An unparsable stored month becomes null, which the calendar treats as no month chosen.
    private val calendarMonth: StateFlow<YearMonth?> = savedStateHandle
        .getStateFlow<String?>(KEY_CAL_MONTH, null)
        .map { raw -> raw?.let { runCatching { YearMonth.parse(it) }.getOrNull() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val calendarDay: StateFlow<LocalDate?> = savedStateHandle
        .getStateFlow<String?>(KEY_CAL_DAY, null)
        .map { raw -> raw?.let { runCatching { LocalDate.parse(it) }.getOrNull() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // A selection that no longer decodes is dropped, and nothing opens.
    val selection: StateFlow<ContractSelection?> = savedStateHandle
        .getStateFlow<String?>(KEY_SELECTION, null)
        .map { raw ->
            raw?.let { runCatching { appJson.decodeFromString(ContractSelection.serializer(), it) }.getOrNull() }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** True when the route asked to open a selection — the screen scrolls to the matching card. */
    val scrollToSelection: StateFlow<Boolean> = savedStateHandle.getStateFlow(KEY_SCROLL_TO_SELECTION, false)

    // Clears the one-shot scroll request so the screen scrolls only once.
    fun onScrolledToSelection() {
        savedStateHandle[KEY_SCROLL_TO_SELECTION] = false
    }

    fun onViewModeChange(mode: FlexViewMode) {
        savedStateHandle[KEY_VIEW] = mode.name
    }

    fun onCalendarMonthChange(month: YearMonth) {
        savedStateHandle[KEY_CAL_MONTH] = month.toString()
        // A selected day outside the new month is cleared. A day inside it is kept.
        if (calendarDay.value != null && YearMonth.from(calendarDay.value!!) != month) {
            savedStateHandle[KEY_CAL_DAY] = null
        }
    }

    fun onCalendarDayClick(date: LocalDate) {
        // The month follows the tapped date, so tapping a day from a neighbouring month switches
        // to that month.
        savedStateHandle[KEY_CAL_DAY] = ContractCalendar.afterTap(calendar.value.selectedDay, date).toString()
        savedStateHandle[KEY_CAL_MONTH] = YearMonth.from(date).toString()
    }

    /** Hoisted text state so configuration changes keep what the user typed (at most 60 chars). */
    fun onQueryChange(value: String) {
        // Longer input is truncated to its first 60 characters, not rejected.
        savedStateHandle[KEY_QUERY] = value.take(60)
    }

    fun onSortChange(value: MemberSort) {
        savedStateHandle[KEY_SORT] = value.name
    }

    private val _pendingSelection = MutableStateFlow<PendingSelection?>(null)

    /** A selection the user asked for while the open draft was dirty. Null = no prompt. */
    val pendingSelection: StateFlow<PendingSelection?> = _pendingSelection.asStateFlow()

    /** In-memory only; not kept in SavedStateHandle. */
    private var detailDirty = false

    fun setDetailDirty(dirty: Boolean) {
        detailDirty = dirty
    }

    fun openMember(member: Member) = select(ContractSelection.MemberSel(member.key, member.latest.id))

    /**
     * Opens [contractId]; [fromMember] keeps the member page as the back target (Member→Contract).
     * A fresh token per open lets two consecutive opens of the same contract differ.
     */
    fun openContract(contractId: Long, fromMember: ContractSelection.MemberSel? = null) = select(
        ContractSelection.ContractSel(contractId, visit = System.currentTimeMillis(), parent = fromMember),
    )

    /** Opens a saved row from the Saved tab — contract-scoped or member-scoped ([SavedTarget]). */
    fun openSaved(contractId: Long) = when (SavedTarget.of(mode)) {
        SavedTarget.Contract -> openContract(contractId)
        SavedTarget.Member -> openMemberOfContract(contractId)
    }

    /**
     * Opens the display member owning [contractId]. A lookup past 2 s falls back to the UI's
     * current member list, and an unresolved member drops the open.
     */
    fun openMemberOfContract(contractId: Long) {
        viewModelScope.launch {
            // A load slower than 2 s uses the last members the state flow held. These may be
            // stale, or empty before the first emission.
            val members = withTimeoutOrNull(2_000L) {
                membersOfContract(this@ContractHomeViewModel, contractId)
            } ?: state.value.allMembers
            val member = MemberGrouping.find(members, key = null, contractId = contractId) ?: return@launch
            select(ContractSelection.MemberSel(member.key, contractId))
        }
    }

    /** System back from a contract detail returns to its member page when one exists. */
    fun back() {
        val current = selection.value
        // Back goes through select, so a dirty draft raises a prompt. closeDetail bypasses the
        // prompt and discards the draft.
        select(if (current is ContractSelection.ContractSel) current.parent else null)
    }

    /** The detail's close button: exit the detail but keep a member page beneath a contract. */
    fun closeDetail() {
        detailDirty = false
        val current = selection.value
        setSelection(if (current is ContractSelection.ContractSel) current.parent else null)
    }

    /**
     * System back / top-bar close from the detail. Returns true when the caller should exit
     * (no dirty draft), false when a confirm prompt is now pending.
     */
    fun requestExit(): Boolean {
        if (!detailDirty) return true
        // The exit prompt has no target; confirmPendingSelection checks exit first and returns
        // true without touching the selection.
        _pendingSelection.value = PendingSelection(target = null, exit = true)
        return false
    }

    /**
     * Stops dirty tracking, then either exits or switches the selection to the pending target.
     * Returns true when the caller should exit.
     */
    fun confirmPendingSelection(): Boolean {
        val pending = _pendingSelection.value ?: return false
        // Clear the prompt and dirty flag before switching, so the switch itself is never queued
        // as another pending selection.
        _pendingSelection.value = null
        detailDirty = false
        if (pending.exit) return true
        setSelection(pending.target)
        return false
    }

    fun dismissPendingSelection() {
        _pendingSelection.value = null
    }

    private fun select(target: ContractSelection?) {
        // Reselecting the current target does nothing and raises no prompt. openContract's fresh
        // token keeps a reopen of the same contract from matching here.
        if (target == selection.value) return
        if (detailDirty) {
            _pendingSelection.value = PendingSelection(target)
            return
        }
        setSelection(target)
    }

    internal fun setSelection(target: ContractSelection?) {
        // Stored as a JSON string so it survives in the saved state. Null removes the selection.
        savedStateHandle[KEY_SELECTION] = target?.let { appJson.encodeToString(ContractSelection.serializer(), it) }
    }

    /**
     * A selection change the user asked to make while the open draft is dirty. [exit] marks an
     * exit prompt raised by [requestExit].
     */
    data class PendingSelection(
        val target: ContractSelection?,
        val exit: Boolean = false,
    )

    /** Contracts, members and stats grouped from every stored record, off the main thread. */
    private val grouped: Flow<Grouped> = GroupedFlow(repository.observeAll()).flowOn(Dispatchers.Default)

    private val filters: Flow<Filters> =
        combine(query, sort, ::buildFilters)

    /** [catch] turns a store failure into a visible load error. */
    val state: StateFlow<ContractHomeUiState> =
        combine(grouped, filters, repository.observeLoadError(), ::combineHomeState)
            .flowOn(Dispatchers.Default)
            .catch { emitErrorState(this, it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ContractHomeUiState())

    // The calendar uses every stored record and ignores the query and sort.
    val calendar: StateFlow<ContractCalendarState> =
        combine(repository.observeAll(), calendarMonth, calendarDay) { items, month, day ->
            ContractCalendar.build(
                contracts = items,
                chosenMonth = month,
                chosenDay = day,
                today = today(),
            )
        }.flowOn(Dispatchers.Default)
            .catch {
                // After a failure the calendar shows an empty month. Catch ends the upstream, so
                // store updates are not seen until collection restarts.
                emit(ContractCalendarState.empty(ContractCalendar.monthOrCurrent(calendarMonth.value, today()), today()))
            }.stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                ContractCalendarState.empty(ContractCalendar.monthOrCurrent(calendarMonth.value, today()), today()),
            )

    // Renaming a key loses any value already saved under the old name.
    private companion object {
        const val KEY_QUERY = "contract.home.query"
        const val KEY_SORT = "contract.home.sort"
        const val KEY_SELECTION = "contract.home.selection"
        const val KEY_VIEW = "contract.home.view"
        const val KEY_CAL_MONTH = "contract.home.calendar_month"
        const val KEY_CAL_DAY = "contract.home.calendar_day"
        const val KEY_ARGS_APPLIED = "contract.home.route_args_applied"
        const val KEY_SCROLL_TO_SELECTION = "contract.home.scroll_to_selection"
    }
}
