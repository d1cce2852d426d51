/*
 * Holds the member list screen's state: list loading, paging and search, plus a registration form
 * with name, phone and its own error and notice.
 */
package com.velnerio.feature.care

import com.velnerio.core.ui.components.FlexFailure

/**
 * A default instance starts loading with no members.
 */
data class MemberListState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val refreshing: Boolean = false,
    val query: String = "",
    val members: List<Member> = emptyList(),
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val registering: Boolean = false,
    val name: String = "",
    val phone: String = "",
    val formError: String? = null,
    val saving: Boolean = false,
    /**
     * 회원 등록 결과 안내로, `formError`와 따로 둔다.
     */
    val registerNotice: RegisterOutcome? = null,
)
