/*
 * Defaults start in loading with no member, and notFound and vanished both false.
 */
package com.velnerio.feature.contract.ui.member

import com.velnerio.feature.contract.domain.Member

data class MemberDetailUiState(
    val loading: Boolean = true,
    val member: Member? = null,
    val notFound: Boolean = false,
    val vanished: Boolean = false,
)
