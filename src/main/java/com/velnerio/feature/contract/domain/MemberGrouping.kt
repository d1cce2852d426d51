package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.text.Collator
import java.util.IdentityHashMap
import java.util.Locale

/**
 * 계약서들을 "같은 고객(회원)"으로 묶는 순수 로직 — Android/DB 의존 없음.
 *
 * 묶기 규칙(키):
 *  1. 전화번호(숫자만 추출한 형태, 8자리 이상)가 있으면 그것으로 묶는다 (가장 강한 근거).
 *     같은 번호 안에 서로 다른 이름이 둘 이상이면 이름까지 붙여 나눈다.
 *  2. 전화번호가 없으면 같은 이름의 전화번호 회원이 정확히 하나일 때 그 회원에 붙이고,
 *     아니면 정규화된 이름으로 묶는다.
 *  3. 전화번호도 없고 이름도 비어 있으면 그 레코드 자신의 id 로 한 칸 단독 회원이 된다.
 */
object MemberGrouping {

    /**
     * 이름 정규화 — 앞뒤/중간 공백과 대소문자 차이를 제거해 같은 사람의 표기 흔들림을 흡수.
     * "홍 길 동" == "홍길동", "Kim Yuna" == "kim yuna" 로 취급된다.
     */
    fun normalizedName(name: String): String =
        name.filterNot { it.isWhitespace() }.lowercase()

    /** 이름 기반 키 — 정규화된 이름이 비어 있으면 null. */
    private fun nameKey(r: ContractRecord): String? {
        val n = normalizedName(r.name)
        return if (n.isEmpty()) null else "n:$n"
    }

    /** 회원을 식별하는 대표 키 — 전화번호(숫자만) → 이름(있으면) → 레코드 id 순으로 폴백한다. */
    fun keyOf(r: ContractRecord): String {
        // Only digits count, so "010-1234-5678" and "01012345678" both give the key
        // "p:01012345678".
        val digits = r.phone.filter { it.isDigit() }
        // 전화번호는 국번 포함 보통 8~11자리 — 짧은 번호는 전화번호로 보지 않는다.
        if (digits.length >= MIN_PHONE_DIGITS) return "p:$digits"
        // The "c:" id key keeps each record with no phone and no name as a member of its own.
        return nameKey(r) ?: "c:${r.id}"
    }

    /** 계약서 목록을 회원별로 묶어 최신순 회원 리스트로 만든다. */
    fun group(contracts: List<ContractRecord>): List<Member> {
        // 전화번호를 가진 레코드를 먼저 파악해, 전화번호 없는 레코드를 이름으로 붙일 대상을 정한다.
        val grouped = LinkedHashMap<String, MutableList<ContractRecord>>()
        // Records are split by key prefix, so keyOf runs twice for each record here.
        val withPhone = contracts.filter { keyOf(it).startsWith("p:") }
        val withoutPhone = contracts.filterNot { keyOf(it).startsWith("p:") }

        // 1) 전화번호가 있는 회원 묶기.
        //    같은 전화번호 안에 비어 있지 않은 이름이 2종 이상이면, 이름까지 복합키로 써서
        //    서로 다른 회원으로 본다. 이름이 하나뿐이면 전화번호 하나로만 묶는다.
        val phoneCluster = withPhone.groupBy(::keyOf)
        // 레코드 인스턴스별 최종 키 (동일 내용의 레코드라도 각각 따로 기록)
        val phoneKeyOf = IdentityHashMap<ContractRecord, String>()
        for ((phone, records) in phoneCluster) {
            val names = records.map { normalizedName(it.name) }
                .filter { it.isNotEmpty() }
                .distinct()
            val splitByName = names.size > 1
            for (r in records) {
                val nm = normalizedName(r.name)
                // Example: a phone shared by 홍길동 and 김철수 becomes "p:…|n:홍길동" and "p:…|n:김철수",
                // while a record with an empty name stays under the bare phone key.
                val k = if (splitByName && nm.isNotEmpty()) "$phone|n:$nm" else phone
                // The identity map lets step 2 attach records to the final, possibly split key,
                // even for records with equal content.
                phoneKeyOf[r] = k
                grouped.getOrPut(k) { mutableListOf() }.add(r)
            }
        }

        // 2) 전화번호 없는 레코드 — 이름으로 매칭.
        //    같은 이름의 전화번호 회원이 정확히 하나면 그 회원에 붙이고, 둘 이상(동명이인 의심)이거나
        //    없으면 레코드 자체 키(keyOf)로 묶는다.
        val nameCluster = HashMap<String, MutableSet<String>>()
        for (r in withPhone) {
            val nk = nameKey(r) ?: continue
            // getValue cannot fail here because step 1 stored a key for every record in withPhone.
            nameCluster.getOrPut(nk) { mutableSetOf() }.add(phoneKeyOf.getValue(r))
        }
        for (r in withoutPhone) {
            val nk = nameKey(r)
            val phones = nk?.let { nameCluster[it] }
            // More than one key means several phone members share this name, so the record falls
            // back to its own "n:" or "c:" key.
            val target = if (phones != null && phones.size == 1) phones.first() else keyOf(r)
            grouped.getOrPut(target) { mutableListOf() }.add(r)
        }

        return grouped.map { (key, list) ->
            Member(key, list.sortedWith(ContractRecord.newestFirst))
        }.sortedWith(
            compareByDescending<Member> { it.latestDate }.thenByDescending { it.latest.createdAt }
        )
    }

    /**
     * 지정된 회원을 방어적으로 찾는다. 1차로 [contractId](카드를 열게 한 계약 id)를, 없으면 [key](회원 키)를
     * 쓴다. 그래도 못 찾으면 null — 호출 측이 크래시 없이 건너뛰도록 한다.
     */
    fun find(members: List<Member>, key: String?, contractId: Long?): Member? =
        if (contractId != null) members.firstOrNull { m -> m.contracts.any { it.id == contractId } } ?: key?.let { k -> members.firstOrNull { it.key == k } }
        else key?.let { k -> members.firstOrNull { it.key == k } }

    /** 사용자가 고른 기준으로 회원 목록 정렬. 이름순은 가나다 정렬(빈 이름은 뒤로), 최근순은 최신 계약일 내림차순. */
    fun sort(members: List<Member>, sort: MemberSort): List<Member> = when (sort) {
        MemberSort.RECENT ->
            members.sortedWith(compareByDescending<Member> { it.latestDate }.thenByDescending { it.latest.createdAt })
        MemberSort.NAME -> {
            // Korean collation is used, and blank names sort last because false orders before
            // true.
            val collator = Collator.getInstance(Locale.KOREAN)
            members.sortedWith(
                compareBy<Member> { it.name.isBlank() }
                    .thenComparator { a, b -> collator.compare(a.name, b.name) }
                    .thenByDescending { it.latestDate },
            )
        }
    }

    // 전화번호로 신뢰할 최소 자릿수 (국내 국번 포함 8~11자리 기준)
    private const val MIN_PHONE_DIGITS = 8
}
