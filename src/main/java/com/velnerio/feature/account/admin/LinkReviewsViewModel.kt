/*
 * Loads the pending link reviews from the server into a state flow as soon as the view model is
 * created, and sends one link or dismiss decision per review. The state holds the loading flag,
 * the failure, the items and busyId. busyId lets only one decision run at a time. A successful
 * decision removes that review from the local list and sends a one-time message. A failed decision
 * clears busyId, sends the server's message, and reloads the list when the reason is bad_status.
 */
package com.velnerio.feature.account.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * 연결 검토 대기 목록을 불러오고, 항목마다 판정(연결/다른 사람)을 서버에 보낸다.
 */
class LinkReviewsViewModel(
    private val server: ServerClient,
) : ViewModel() {

    private val _state = MutableStateFlow(LinkReviewsState())
    val state: StateFlow<LinkReviewsState> = _state.asStateFlow()

    /**
     * Each message reaches only one collector, once. trySend never suspends, so if the buffer is
     * full a message is dropped.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The old failure is cleared but the items are kept, so a reload still shows the
            // previous list while loading is true.
            _state.update { it.copy(loading = true, failure = null) }
            // 대기 중인 검토만 가져온다.
            when (val r = server.request(
                method = "GET",
                path = "/members/link-reviews",
                query = mapOf("status" to "pending"),
            ) { serverClientJson.decodeFromString(LinkReviewsEnvelope.serializer(), it) }) {
                is ServerResult.Ok -> _state.update { it.copy(loading = false, items = r.value.items) }
                is ServerResult.Err -> _state.update { it.copy(loading = false, failure = r.error.failure()) }
            }
        }
    }

    /** 후보와 같은 사람으로 연결한다. */
    fun link(review: LinkReview) = decide(review, action = "link", done = "연결했어요.")

    /** 다른 사람으로 표시한다. */
    fun dismiss(review: LinkReview) = decide(review, action = "dismiss", done = "다른 사람으로 표시했어요.")

    private fun decide(review: LinkReview, action: String, done: String) {
        // 판정이 진행 중이면 새 판정을 받지 않는다 — 같은 결정이 두 번 가지 않게.
        if (_state.value.busyId != null) return
        // busyId is set before the coroutine starts, so a second tap that comes before the request
        // goes out is already rejected.
        _state.update { it.copy(busyId = review.id) }
        viewModelScope.launch {
            val r = server.request(
                method = "POST",
                path = "/members/link-reviews/${review.id}/$action",
                body = serverClientJson.encodeToString(EmptyBody.serializer(), EmptyBody()),
            ) { serverClientJson.decodeFromString(JsonObject.serializer(), it) }
            when (r) {
                is ServerResult.Ok -> {
                    // 다시 받아오는 대신 판정한 카드만 목록에서 뺀다.
                    _state.update { s -> s.copy(busyId = null, items = s.items.filter { it.id != review.id }) }
                    _messages.trySend(done)
                }
                // `bad_status` 면 들고 있던 목록이 낡은 것이니 다시 받아온다.
                is ServerResult.Err -> {
                    // busyId must be cleared on both outcomes, or every later link or dismiss
                    // would return early.
                    _state.update { it.copy(busyId = null) }
                    _messages.trySend(r.error.message)
                    // The error message is already queued before load runs again.
                    if (r.error.reason == "bad_status") load()
                }
            }
        }
    }
}
