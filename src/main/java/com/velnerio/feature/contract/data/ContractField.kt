package com.velnerio.feature.contract.data

import kotlinx.serialization.Serializable

/**
 * 계약서 필드의 키와 화면 라벨 쌍. 필드 집합은 키 문자열을 `,`로 이은 형태로 저장하며,
 * `decode` / `encode` 가 변환을 담당한다.
 *
 * 파싱은 대소문자 / 공백에 관대하게 `fromKey` 가 담당.
 */
@Serializable
enum class ContractField(val key: String, val label: String) {
    /**
     * Declaration order sets the ordinal that encode and decode sort by, so reordering entries
     * changes stored strings.
     */
    NAME("name", "이름"),
    PHONE("phone", "연락처"),
    JOIN_ROUTES("join_routes", "가입경로"),
    PAYMENT_METHODS("payment_methods", "결제방식"),
    AMOUNT("amount", "금액"),
    CONTRACT_DATE("contract_date", "계약일"),
    NOTES("notes", "특이사항");

    /**
     * decode drops unknown or blank pieces and merges duplicates, so "phone,x,name,phone" becomes
     * NAME, PHONE.
     */
    companion object {
        /** 키 문자열(대소문자 무관)이나 라벨로 필드를 역참조. */
        fun fromKey(raw: String?): ContractField? {
            if (raw == null) return null
            val needle = raw.trim().lowercase()
            // " Phone ", "PHONE" and the label "연락처" all resolve to PHONE.
            return entries.firstOrNull {
                it.key == needle || it.name.lowercase() == needle || it.label == raw.trim()
            }
        }

        /** `needsCheck`(','로 이은 키 문자열)를 enum 집합으로 디코딩. */
        fun decode(stored: String?): Set<ContractField> =
            stored
                ?.takeIf { it.isNotBlank() }
                ?.split(',')
                ?.mapNotNull { fromKey(it) }
                ?.sortedBy { it.ordinal }
                ?.toCollection(linkedSetOf())
                ?: emptySet()

        /** enum 집합을 `','`로 이은 키 문자열로 인코딩. */
        fun encode(fields: Set<ContractField>): String =
            fields.sortedBy { it.ordinal }.joinToString(",") { it.key }
    }
}
