package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute

/**
 * 회원에서 재계약을 시작할 때 각 필드의 채움 상태를 나눈다.
 * - [merge]: 재등록 폼을 열 때 — 회원에서 빈 칸을 채우고, 이미 입력된 값은 회원과 달라도 보존
 * - [startDraft]: 회원에서 새 초안을 시작할 때 — 회원에서 채울 수 있는 칸을 전부 채움
 */
object MemberPrefills {

    /** 회원 값으로 draft 의 빈 칸을 채우고, 기존 값이 회원과 달라 덮어쓰지 않은 필드는 주의 필드로 모은다. */
    fun merge(draft: ContractDraft, needsCheck: Set<ContractField>, member: MemberPrefill): PrefillResult {
        // Copies the caller's set, so removing and adding hints below never changes the passed-in
        // needsCheck.
        val checks = needsCheck.toMutableSet()
        val filled = mutableSetOf<ContractField>()
        val differing = mutableSetOf<ContractField>()

        // 이름: draft 가 비었으면 채움, 이미 입력돼 있으면 정규화 이름이 다를 때만 주의
        val withName = if (draft.name.isBlank()) {
            // Names are compared after MemberGrouping normalisation, but phones below are compared
            // exactly, digit for digit.
            if (member.name.isNotBlank()) draft.copy(name = member.name).also { filled += ContractField.NAME } else draft
        } else if (member.name.isNotBlank() &&
            MemberGrouping.normalizedName(draft.name) != MemberGrouping.normalizedName(member.name)
        ) {
            // The typed value is kept rather than overwritten, and the field is only flagged for
            // checking.
            differing += ContractField.NAME
            draft
        } else {
            draft
        }

        // 전화번호 — 이름과 같은 규칙
        val withPhone = if (withName.phoneDigits.isBlank()) {
            if (member.phoneDigits.isNotBlank()) withName.copy(phoneDigits = member.phoneDigits).also { filled += ContractField.PHONE }
            else withName
        } else if (member.phoneDigits.isNotBlank() && withName.phoneDigits != member.phoneDigits) {
            differing += ContractField.PHONE
            withName
        } else {
            withName
        }

        // 경로 — 빈 선택이면 재등록 기본값을 그대로 채운다. 회원이 아니라 상수지만 사용자가 건드릴 수 있는 칸이라 힌트는 유지
        val withRoute = if (withPhone.joinRoutes.isEmpty()) {
            // Not added to filled, so an existing check hint on routes stays even after the
            // default fills it.
            withPhone.copy(joinRoutes = setOf(JoinRoute.REREGISTER))
        } else {
            withPhone
        }

        // 채운 칸은 '확인해주세요' 힌트를 거두고, 값이 달라 보존한 칸은 힌트에 더한다
        checks.removeAll(filled)
        // A field lands in filled only when blank and in differing only when non-blank, so the two
        // sets never overlap.
        checks.addAll(differing)

        return PrefillResult(
            draft = withRoute,
            needsCheck = checks.sortedEnums(),
            filled = filled.sortedEnums(),
            mismatched = differing.sortedEnums(),
        )
    }

    /** 회원에서 새 초안을 시작할 때 — 회원에서 채울 수 있는 칸을 전부 채운다. */
    fun startDraft(member: MemberPrefill): ContractDraft = merge(ContractDraft(), emptySet(), member).draft
}
