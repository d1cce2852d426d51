/*
 * Loads the admin access log from the server in pages of 50 and publishes it as AccessLogState
 * through a StateFlow. load fetches the newest page, replacing the items and the cursor, while
 * loadMore asks for the page before the stored cursor and appends it. The shared generation
 * counter ties each older-page request to the reload it followed, so results from before a reload
 * are discarded.
 */
package com.velnerio.feature.account.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.get
import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The admin access log. Keyset-paginated via "next".
 */
class AccessLogViewModel(private val server: ServerClient) : ViewModel() {

    private val _state = MutableStateFlow(AccessLogState())
    val state: StateFlow<AccessLogState> = _state.asStateFlow()

    /**
     * Cursor from the last response; null means no older page, so loadMore returns at once.
     */
    private var next: String? = null

    // Bumped by each reload, so an older-page request started before it is dropped.
    private var generation = 0

    init {
        // Fetches the first page as soon as the view model is created.
        load()
    }

    fun load() {
        // Incremented before the launch, so any older-page request already in flight sees a
        // mismatch.
        generation++
        viewModelScope.launch {
            // Clears loadingMore here because a discarded older-page request returns without
            // resetting it.
            _state.update { it.copy(loading = true, failure = null, loadingMore = false) }
            when (val result = server.get<AccessLogEnvelope>("/admin/access-log", query = mapOf("limit" to "50"))) {
                is ServerResult.Ok -> {
                    next = result.value.next
                    _state.update {
                        it.copy(loading = false, items = result.value.items, hasMore = next != null)
                    }
                }
                is ServerResult.Err -> _state.update {
                    // Keeps the existing items and only sets the failure.
                    it.copy(loading = false, failure = result.error.failure())
                }
            }
        }
    }

    fun loadMore() {
        val cursor = next ?: return
        // Set synchronously on the next line before launching, so a second call cannot start a
        // parallel request.
        if (_state.value.loadingMore) return
        _state.update { it.copy(loadingMore = true) }
        val gen = generation
        viewModelScope.launch {
            val result = server.get<AccessLogEnvelope>(
                "/admin/access-log",
                query = mapOf("limit" to "50", "before" to cursor),
            )
            // Example: loadMore captures gen 1, a reload raises it to 2, and this result is
            // dropped.
            if (gen != generation) return@launch
            // On error next is left unchanged, so a later loadMore retries the same cursor.
            when (result) {
                is ServerResult.Ok -> {
                    next = result.value.next
                    _state.update {
                        // distinctBy keeps the first occurrence, so an id present in both pages
                        // stays at its earlier position.
                        it.copy(
                            loadingMore = false,
                            items = (it.items + result.value.items).distinctBy { item -> item.id },
                            hasMore = next != null,
                        )
                    }
                }
                is ServerResult.Err -> _state.update { it.copy(loadingMore = false) }
            }
        }
    }
}
