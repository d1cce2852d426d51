/*
 * Drives a member list screen: it loads members through CareApi, sorts them with CareLogic, pages
 * through further results by cursor, debounces search input and runs a registration form. All
 * screen data lives in one MutableStateFlow exposed as state, while one-off texts go out through a
 * buffered channel exposed as messages. load and loadMore share the next cursor and the generation
 * counter, so a page reply that arrives after a newer reload has started is discarded. A
 * successful registration closes the form, posts a message and reloads the list.
 */
package com.velnerio.feature.care

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.ids.RetryIds
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemberListViewModel(
    private val api: CareApi,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    private val _state = MutableStateFlow(MemberListState())
    val state: StateFlow<MemberListState> = _state.asStateFlow()

    // trySend never suspends; if the buffer is full, the message is dropped. receiveAsFlow hands
    // each message to just one collector.
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    // Cursor from the last successful reply. Null means there is no further page, and loadMore
    // then returns at once.
    private var next: String? = null

    // Bumped by each reload, so an older-page request started before it is dropped.
    private var generation = 0

    private var searchJob: Job? = null
    private val registerIds = RetryIds(newId)

    init {
        // reset is true here, so a failure while the list is still empty shows the failure state
        // instead of a message.
        load(reset = true)
    }

    fun retry() = load(reset = true)

    fun refresh() = load(reset = false)

    fun setQuery(text: String) {
        _state.update { it.copy(query = text) }
        // Cancelling the pending job means only the last edit within 300 ms reloads. Once the
        // delay has passed, load runs in its own coroutine, and cancelling this job no longer
        // stops it.
        searchJob?.cancel()
        // Debounce typing before reloading the list.
        searchJob = viewModelScope.launch {
            delay(SEARCH_DELAY_MILLIS)
            load(reset = false)
        }
    }

    private fun load(reset: Boolean) {
        // This is incremented before the launch, so a loadMore already in flight sees the change
        // at once.
        generation++
        viewModelScope.launch {
            _state.update {
                if (reset) it.copy(loading = true, failure = null) else it.copy(refreshing = true)
            }
            // The query is read at request time and compared after the reply. A reply for "a" that
            // lands after the user typed "ab" is ignored.
            val query = _state.value.query
            val result = api.members(query)
            // A reply for a query that is no longer current is dropped; the reload for the
            // current query updates the list.
            if (query != _state.value.query) return@launch
            when (result) {
                is ServerResult.Ok -> {
                    next = result.value.next
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            failure = null,
                            members = CareLogic.sortMembers(result.value.items),
                            hasMore = next != null,
                        )
                    }
                }
                is ServerResult.Err -> _state.update { current ->
                    if (reset && current.members.isEmpty()) {
                        current.copy(loading = false, refreshing = false, failure = result.error.toFailure())
                    } else {
                        _messages.trySend(result.error.message)
                        current.copy(loading = false, refreshing = false)
                    }
                }
            }
        }
    }

    fun loadMore() {
        val cursor = next ?: return
        // This guard stops a second page request while one is pending.
        if (_state.value.loadingMore) return
        _state.update { it.copy(loadingMore = true) }
        val gen = generation
        viewModelScope.launch {
            val query = _state.value.query
            val result = api.members(query, cursor)
            // For example, if gen was 3 and a refresh raised generation to 4, the page is dropped
            // and only the flag is cleared.
            if (gen != generation) {
                _state.update { it.copy(loadingMore = false) }
                return@launch
            }
            when (result) {
                is ServerResult.Ok -> {
                    next = result.value.next
                    _state.update {
                        it.copy(
                            loadingMore = false,
                            members = CareLogic.sortMembers((it.members + result.value.items).distinctBy { item -> item.id }),
                            hasMore = next != null,
                        )
                    }
                }
                is ServerResult.Err -> _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    fun beginRegister() =
        _state.update { it.copy(registering = true, name = "", phone = "", formError = null, registerNotice = null) }

    fun cancelRegister() {
        // The form cannot be closed while a save is in flight.
        if (_state.value.saving) return
        _state.update { it.copy(registering = false, formError = null) }
    }

    // Names are capped at 25 characters. Phones keep only digits, up to 11 of them.
    fun setName(text: String) = _state.update { it.copy(name = text.take(25), formError = null) }

    fun setPhone(text: String) =
        _state.update { it.copy(phone = CareLogic.digits(text).take(11), formError = null) }

    fun register() {
        // The snapshot fixes the name and phone that are sent, even if the fields change during
        // the request.
        val snapshot = _state.value
        if (snapshot.saving) return
        val validation = CareLogic.validateRegister(snapshot.name, snapshot.phone)
        if (validation != null) {
            _state.update { it.copy(formError = validation) }
            return
        }
        _state.update { it.copy(saving = true, formError = null) }
        viewModelScope.launch {
            // The id is keyed by the trimmed name and the phone. done is called only after
            // success.
            val requestId = registerIds.idFor(listOf(snapshot.name.trim(), snapshot.phone))
            when (val result = api.register(requestId, snapshot.name, snapshot.phone)) {
                is ServerResult.Ok -> {
                    registerIds.done(requestId)
                    val outcome = CareLogic.registerOutcome(result.value)
                    _state.update { it.copy(saving = false, registering = false, registerNotice = null) }
                    _messages.trySend(outcome.message)
                    // reset is false, so the list stays visible while it refreshes to show the new
                    // member.
                    load(reset = false)
                }
                is ServerResult.Err -> {
                    val outcome = CareLogic.registerOutcome(result.error)
                    // The form stays open and shows the error, with the outcome kept as
                    // registerNotice.
                    _state.update { it.copy(saving = false, formError = outcome.message, registerNotice = outcome) }
                }
            }
        }
    }

    private companion object {
        const val SEARCH_DELAY_MILLIS = 300L
    }
}
