package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord

/**
 * 회원 리스트 필터.
 *  - 공백으로 구분한 여러 검색어를 모두 충족하는 회원만 (AND).
 *  - 회원의 모든 계약 중 하나라도 맞으면 통과 — "이 사람 그 번호로 계약했던 회원".
 *  - 전화번호는 숫자만 비교한다 — 사용자가 검색창에 친 대시를 걷어낸다.
 *    전화번호로 보일 만한 문자만 있는 검색어는 전부 숫자로 본다.
 */
object MemberSearch {

    private val phoneChars = setOf('-', '+', '.', ' ', '(', ')')

    fun matches(member: Member, query: String): Boolean {
        val tokens = tokens(query)
        if (tokens.isEmpty()) return true
        // Each token may match a different contract of the same member. A member with no contracts
        // fails every non-empty query.
        return tokens.all { token -> member.contracts.any { matchesToken(it, token) } }
    }

    fun filter(members: List<Member>, query: String): List<Member> {
        // An empty or blank query returns the same list unchanged.
        if (tokens(query).isEmpty()) return members
        return members.filter { matches(it, query) }
    }

    /**
     * 회원 상세 안의 계약 리스트 필터 — 회원 필터와 같은 토큰 규칙, 계약 단위.
     * 회원을 거르지 않고 그 안에서 이름/전화번호로 좁힌다.
     */
    fun matchesContract(record: ContractRecord, query: String): Boolean {
        val tokens = tokens(query)
        if (tokens.isEmpty()) return true
        return tokens.all { matchesToken(record, it) }
    }

    fun filterContracts(contracts: List<ContractRecord>, query: String): List<ContractRecord> {
        if (tokens(query).isEmpty()) return contracts
        return contracts.filter { matchesContract(it, query) }
    }

    private fun tokens(query: String): List<String> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // 전화번호로 보이는 검색어는 통째로 한 덩이 — 공백으로 쪼개면 대시 양옆의 국번/지역번호만
        // 남아 정작 친 번호에 매치되지 않는다.
        return if (q.all { it.isDigit() || it in phoneChars }) listOf(q)
        else q.split(Regex("\\s+")).filter { it.isNotBlank() }
    }

    /** 조사용 정규화 — 공백 제거, 영문 소문자. 한국어 이름엔 대소문자가 없어 영향 없음. */
    private fun compact(s: String): String = s.filterNot { it.isWhitespace() }.lowercase()

    private fun matchesToken(r: ContractRecord, token: String): Boolean {
        val needle = compact(token)
        if (needle.isEmpty()) return true
        if (compact(r.name).contains(needle)) return true
        // Digits are searched only for phone-like tokens, so "김1" checks names only and never
        // matches on phone.
        val digits = token.filter { it.isDigit() }
        return digits.isNotEmpty() &&
            token.all { it.isDigit() || it in phoneChars } &&
            r.phone.contains(digits)
    }
}
