/*
 * Loads soft-deleted inventory records and contracts from the server into one observable state,
 * and restores single items on request. load runs once at construction and can be called again.
 * Each list is fetched only when its permission flag is set; otherwise it stays empty. Both
 * restore actions share one path that allows one request at a time through busyId, removes the
 * item from the local list on success, and reports the outcome as a one-shot message on messages.
 */
package com.velnerio.feature.account.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.core.ui.components.FlexFailure
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TrashViewModel(
    private val server: ServerClient,
    private val canInventory: Boolean,
    private val canContracts: Boolean,
) : ViewModel() {

    private val _state = MutableStateFlow(TrashState())
    val state: StateFlow<TrashState> = _state.asStateFlow()

    /**
     * The buffered channel lets trySend in restore queue messages while no collector is active, up
     * to the buffer size. receiveAsFlow hands each message to only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, failure = null) }
            var error: FlexFailure? = null
            val inventory = if (!canInventory) {
                emptyList()
            } else {
                when (val result = server.request("GET", "/inventory/trash", emptyMap()) {
                    serverClientJson.decodeFromString(TrashInventoryEnvelope.serializer(), it)
                }) {
                    is ServerResult.Ok -> result.value.items
                    is ServerResult.Err -> {
                        error = result.error.failure()
                        emptyList()
                    }
                }
            }
            val contracts = if (!canContracts) {
                emptyList()
            } else {
                when (val result = server.request("GET", "/contracts/trash", emptyMap()) {
                    serverClientJson.decodeFromString(TrashContractEnvelope.serializer(), it)
                }) {
                    is ServerResult.Ok -> result.value.items
                    is ServerResult.Err -> {
                        // Keeps the first failure: a contracts error is recorded only when the
                        // inventory request did not already fail.
                        error = error ?: result.error.failure()
                        emptyList()
                    }
                }
            }
            // The failure is only surfaced when nothing at all could be shown.
            _state.update {
                it.copy(
                    loading = false,
                    inventory = inventory,
                    contracts = contracts,
                    failure = if (inventory.isEmpty() && contracts.isEmpty()) error else null,
                )
            }
        }
    }

    fun restoreInventory(item: TrashInventory) = restore("/inventory/records/${item.id}/restore", item.id) {
        _state.update { next -> next.copy(inventory = next.inventory.filterNot { it.id == item.id }) }
    }

    fun restoreContract(item: TrashContract) = restore("/contracts/${item.id}/restore", item.id) {
        _state.update { next -> next.copy(contracts = next.contracts.filterNot { it.id == item.id }) }
    }

    private fun restore(path: String, id: String, removeLocally: () -> Unit) {
        // A second tap while any restore is in flight is ignored, even for a different item,
        // because busyId holds only one id.
        if (_state.value.busyId != null) return
        _state.update { it.copy(busyId = id) }
        viewModelScope.launch {
            val body = serverClientJson.encodeToString(EmptyBody.serializer(), EmptyBody())
            when (val result = server.request("POST", path, body = body) { it }) {
                is ServerResult.Ok -> {
                    removeLocally()
                    _messages.trySend("되살렸어요.")
                }
                is ServerResult.Err -> _messages.trySend(result.error.message)
            }
            // Cleared after both success and error so that the next restore is allowed.
            _state.update { it.copy(busyId = null) }
        }
    }
}
