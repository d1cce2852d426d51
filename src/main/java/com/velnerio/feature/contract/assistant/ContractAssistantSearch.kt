package com.velnerio.feature.contract.assistant

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.assistant.AssistantCard
import com.velnerio.core.ui.assistant.AssistantCardKind
import com.velnerio.core.ui.assistant.AssistantTarget
import com.velnerio.core.ui.assistant.AssistantToolResult
import com.velnerio.feature.contract.ContractHomeRoute
import com.velnerio.feature.contract.MemberHomeRoute
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.domain.ContractRowText
import com.velnerio.feature.contract.domain.Member
import com.velnerio.feature.contract.domain.MemberGrouping
import com.velnerio.feature.contract.domain.PaymentSplit
import com.velnerio.feature.contract.ui.home.ContractRouteArgs
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * AI 어시스턴트의 계약 검색 도구([TOOL_NAME]).
 *
 * 필터 추출([parseInput]), 매칭([matches]), AI용 안전화
 * ([maskNumbers]·[safeNotes]), 결과 페이로드 + 카드 대상 조립([run]).
 *
 * AI에 나가는 연락처는 끝 4자리뿐이고, 특이사항은 [NOTES_MAX]에서 자르고
 * 긴 번호를 가린다.
 *
 * 카드는 매칭된 계약 각각의 상세([ContractHomeRoute]), 매칭에서 인물별로 묶은
 * 회원 정보(대표 계약의 [MemberHomeRoute]), 이 검색을 계약 목록 화면의
 * 검색어로 여는 목록, 그리고 조건이 날짜뿐일 때의 계약 달력으로 향한다.
 */
object ContractAssistantSearch {

    /** 이 도구의 이름. */
    const val TOOL_NAME = "search_contracts"

    /** AI에 주는 도구 설명 — 조건 규칙과 결과 필드의 뜻을 함께 싣는다. */
    const val DESCRIPTION =
        "회원 계약서(입회신청서)를 찾아요. name(이름 일부, '님'·띄어쓰기 무시), " +
            "phone_digits(연락처 숫자 일부), date_from·date_to(계약일 YYYY-MM-DD, " +
            "양 끝 포함, 계약일이 없으면 스캔한 날), join_route(가입경로), " +
            "keyword(특이사항에 들어간 말)로 걸러요. 여러 조건은 모두 함께 적용돼요. " +
            "계약 목록과 같은 사람끼리 묶은 회원(members)을 돌려줘요. " +
            "연락처는 끝 4자리만 보여요. 조건 없이 부르면 전체 계약을 최근 것부터 줘요. " +
            "금액이 없는 계약은 합계에 0원으로 들어가요: contracts_without_amount가 있으면 " +
            "그만큼 합계(amount_sum, total_amount)에서 빠졌다고 말해요. member_ref는 회원 " +
            "관리에서 그 회원 정보(그 사람의 계약 전체)를 열어요. 결제방식별 금액은 " +
            "payment_amounts(카드·현금·이체·기타 -> 원)에 있어요. 없으면 나눠 낸 금액을 " +
            "모르는 거예요. list_ref는 이 결과와 똑같은 계약 목록 화면이에요. 목록 " +
            "화면은 이름·연락처로만 걸러져서 날짜·가입경로·특이사항 조건이 있으면 " +
            "list_ref 대신 list_note가 와요. list_ref가 없으면 show는 null로 두고 " +
            "맞는 계약을 cards로 보여 줘요(calendar_ref는 그 날짜나 그 달의 계약 달력 " +
            "화면이에요: date_from·date_to가 하루이거나 한 달 전체이고 다른 조건이 " +
            "없을 때만 와요. '달력으로 보여줘'면 show에 calendar_ref를 넣어요)" +
            "(사장님이 꼭 화면을 원하면 screen-contract-list를 열고, 걸러지지 않은 " +
            "전체 목록이라고 말해요)."

    /** AI에 보내는 계약의 기본 개수와 상한. 건수·합계는 항상 **전체** 매칭에서
     *  세고, 상한을 넘으면 `truncated`로 알린다. */
    const val DEFAULT_LIMIT = 20
    const val MAX_LIMIT = 50

    /** AI에 나가는 특이사항의 상한. */
    const val NOTES_MAX = 80

    /** 구분자로 이어진 숫자 묶음의 자릿수 합이 이 이상이면(날짜의 연속이 아니면)
     *  번호로 보고 가린다. */
    const val LONG_NUMBER_DIGITS = 10

    /** 계약 목록 화면 ref의 접두사. */
    const val LIST_REF_PREFIX = "ct-list"

    /** 계약 달력 화면 ref의 접두사
     *  (ct-cal-2026-07-18 / ct-cal-2026-07). */
    const val CALENDAR_REF_PREFIX = "ct-cal"

    /** AI에 나가는 '기타(…)' 가입경로 문구의 길이 상한. */
    const val OTHER_ROUTE_MAX = 30

    /** 목록 화면으로 열 수 없는 조건일 때 list_ref 대신 주는 안내. */
    const val LIST_NOTE = "목록 화면은 이름·연락처로만 걸러져요. 이 조건의 목록은 열 수 없어요"

    /** 도구 인자의 JSON 스키마. */
    val inputSchema: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("name") {
                put("type", "string")
                put("description", "회원 이름이나 그 일부 ('님'과 띄어쓰기는 무시해요), 예: 홍길동")
            }
            putJsonObject("phone_digits") {
                put("type", "string")
                put("description", "연락처에 들어간 숫자 일부, 숫자만 (예: 5678)")
            }
            putJsonObject("date_from") {
                put("type", "string")
                put("description", "계약일 시작 YYYY-MM-DD (포함). 계약일이 없으면 스캔한 날 기준")
            }
            putJsonObject("date_to") {
                put("type", "string")
                put("description", "계약일 끝 YYYY-MM-DD (포함). 하루만 찾을 때는 date_from과 같은 날")
            }
            putJsonObject("join_route") {
                put("type", "string")
                putJsonArray("enum") {
                    // The enum values are the route labels, the same text filter.join_routes
                    // echoes back.
                    JoinRoute.entries.forEach { add(JsonPrimitive(it.label)) }
                }
                put("description", "가입경로")
            }
            putJsonObject("keyword") {
                put("type", "string")
                put("description", "특이사항에 들어간 말 (띄어쓰기 무시)")
            }
            putJsonObject("limit") {
                put("type", "integer")
                put("minimum", 1)
                put("maximum", MAX_LIMIT)
                put("description", "돌려받을 계약 수 (기본 20, 최대 50). 건수·합계는 항상 전체 기준")
            }
        }
    }

    /** AI가 보낸 검색 조건(이미 정리된 값).
     *
     * @property name 이름 검색어 — 공백·호칭 제거 후.
     * @property phoneDigits 연락처에서 숫자만 모은 검색어('포함' 매칭).
     * @property dateFrom / dateTo 계약일(실질) 구간, 양 끝 포함.
     * @property joinRoutes 가입경로 집합 — 하나라도 일치하면 통과(OR).
     * @property keyword 특이사항 부분일치(공백 무시).
     * @property limit 돌려줄 계약 수(건수와 합계는 항상 전체 매칭 기준).
     * @property ignored 형식이 틀려 검색에서 빠진 값들(결과의 filter.ignored로 돌려준다).
     */
    data class Input(
        val name: String? = null,
        val phoneDigits: String? = null,
        val dateFrom: LocalDate? = null,
        val dateTo: LocalDate? = null,
        val joinRoutes: Set<JoinRoute> = emptySet(),
        val keyword: String? = null,
        val limit: Int = DEFAULT_LIMIT,
        val ignored: List<String> = emptyList(),
    )

    /** 'ct-123' — 계약 카드의 ref. */
    fun contractRef(id: Long): String = "ct-$id"

    /** 'mb-45' — 회원 카드의 ref. 인자는 그 인물의 대표 계약(최신) id. */
    fun memberRef(anchorContractId: Long): String = "mb-$anchorContractId"

    /**
     * AI 툴콜 인자를 조건으로 정리한다. 형식이 틀린 필드는 [Input.ignored]에
     * 기록하고 그 필드만 버린다(조건 미적용). 날짜가 뒤집히면(시작 > 끝)
     * 맞바꾼다.
     */
    fun parseInput(json: JsonObject): Input {
        val ignored = mutableListOf<String>()

        // Honorifics are stripped before the NAME_MAX cut. A name that ends up empty applies no
        // filter.
        val name = AssistantArgs.string(json, "name")
            ?.let(::cleanName)
            ?.take(NAME_MAX)
            ?.takeIf(String::isNotEmpty)
        val phone = AssistantArgs.string(json, "phone_digits")
        // Text without any digit, such as "없음", is reported in ignored instead of silently
        // applying no phone filter.
        val phoneDigits = phone?.filter(Char::isDigit)?.takeIf(String::isNotEmpty)
        if (phone != null && phoneDigits == null) ignored += "phone_digits: 숫자가 없어요"

        var dateFrom = AssistantArgs.date(json, "date_from", ignored)
        var dateTo = AssistantArgs.date(json, "date_to", ignored)
        if (dateFrom != null && dateTo != null && dateFrom.isAfter(dateTo)) {
            // This swaps the two dates. The also lambda gives the old dateFrom to dateTo and
            // returns the old dateTo for dateFrom, so 2026-07-31..2026-07-01 becomes
            // 2026-07-01..2026-07-31.
            dateFrom = dateTo.also { dateTo = dateFrom }
        }

        val joinRoutes = mutableSetOf<JoinRoute>()
        joinRouteTexts(json).forEach { text ->
            val route = JoinRoute.fromText(text)
            if (route != null) joinRoutes += route else ignored += "join_route: $text"
        }

        // The keyword is cut to KEYWORD_MAX before trimming, so those 40 characters include any
        // leading spaces.
        val keyword = AssistantArgs.string(json, "keyword")
            ?.take(KEYWORD_MAX)
            ?.trim()
            ?.takeIf(String::isNotEmpty)

        return Input(
            name = name,
            phoneDigits = phoneDigits,
            dateFrom = dateFrom,
            dateTo = dateTo,
            joinRoutes = joinRoutes,
            keyword = keyword,
            limit = AssistantArgs.limit(json, DEFAULT_LIMIT, MAX_LIMIT),
            ignored = ignored,
        )
    }

    /** 이름 검색어 정리: 공백을 지우고, 끝의 호칭([HONORIFICS])을 이름이 남는 한
     *  되풀이해 뗀다. */
    fun cleanName(raw: String): String {
        var name = raw.filterNot(Char::isWhitespace)
        while (true) {
            // Longer honorifics are listed first, so "홍길동고객님" loses "고객님" rather than just "님".
            // The length check keeps a bare honorific as it is ("님" stays "님"), and repeats strip
            // in turn: "홍길동 님님" → "홍길동".
            val honorific = HONORIFICS.firstOrNull { name.length > it.length && name.endsWith(it) }
                ?: return name
            name = name.dropLast(honorific.length)
        }
    }

    // ── 매칭 ────────────────────────────────────────────────────────────────

    /**
     * 한 계약이 조건을 모두 만족하는지 — 순수 메모리 필터.
     *
     * - 이름: [MemberGrouping.normalizedName]으로 맞춘 뒤 부분일치.
     * - 전화: 계약 전화에서 숫자만 모은 것이 검색 숫자를 **포함**하면 통과.
     * - 날짜: [ContractRecord.effectiveDate](계약일 → 스캔 날짜) 기준, 양 끝 포함.
     * - 가입경로: 집합과 교집합이 있으면 통과.
     * - 특이사항: 공백 무시·대소문자 무시 부분일치.
     */
    fun matches(
        contract: ContractRecord,
        input: Input,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        input.name?.let {
            if (!MemberGrouping.normalizedName(contract.name)
                    .contains(MemberGrouping.normalizedName(it))
            ) {
                return false
            }
        }
        input.phoneDigits?.let { digits ->
            if (!contract.phone.filter(Char::isDigit).contains(digits)) return false
        }
        // Contracts without a contract date are compared by effectiveDate's fallback day. Either
        // bound may be missing, which leaves that side open.
        val day = contract.effectiveDate(zone)
        input.dateFrom?.let { if (day.isBefore(it)) return false }
        input.dateTo?.let { if (day.isAfter(it)) return false }
        // Several routes act as OR: one shared route is enough to pass.
        if (input.joinRoutes.isNotEmpty() &&
            contract.joinRoutes.none(input.joinRoutes::contains)
        ) {
            return false
        }
        input.keyword?.let {
            // Both sides are compacted, so "PT 10회" also finds "pt10회".
            if (!compact(contract.notes).contains(compact(it))) return false
        }
        return true
    }

    // ── 실행 ────────────────────────────────────────────────────────────────

    /**
     * 필터 → 매칭 계약(최신 계약일 순) → AI용 결과 + 카드 대상.
     *
     * 결과의 `contracts`는 [Input.limit]까지의 매칭(최신순), `contract_count`와
     * `amount_sum`은 **상한과 무관하게 항상 전체** 매칭에서 센다. 회원 그룹핑은
     * 전체 계약 목록에서 한다(필터가 적용된 목록을 넘기면 그 사람의 다른 계약이
     * 빠진다).
     *
     * [listRefs]는 이름·전화로 만든 목록 검색어([ContractRouteArgs.query])의 ref를 준다.
     */
    fun run(
        contracts: List<ContractRecord>,
        json: JsonObject,
        today: LocalDate,
        listRefs: ListRefs,
        zone: ZoneId = ZoneId.systemDefault(),
    ): AssistantToolResult {
        val input = parseInput(json)
        // Ties on the effective date fall back to createdAt, then id. This keeps the order, and
        // which contracts the limit cuts off, the same between calls.
        val contractOrder = compareByDescending<ContractRecord> { it.effectiveDate(zone) }
            .thenByDescending { it.createdAt }
            .thenByDescending { it.id }
        val matched = contracts
            .filter { matches(it, input, zone) }
            .sortedWith(contractOrder)
        val shown = matched.take(input.limit)

        // 회원 묶음: 전체 계약 기준으로 묶고, 계약 id로 그 회원을 찾는다.
        val memberByContractId = HashMap<Long, Member>()
        MemberGrouping.group(contracts).forEach { member ->
            member.contracts.forEach { memberByContractId[it.id] = member }
        }
        // members covers only the shown contracts, while member_count counts people across every
        // match. The two differ when the result is truncated.
        val matchedMembers = shown
            .mapNotNull { memberByContractId[it.id] }
            .distinctBy(Member::key)
        val matchedMemberCount = matched
            .mapNotNull { memberByContractId[it.id]?.key }
            .distinct()
            .size

        // Name and phone digits are joined by one space, e.g. "홍길동 5678". The query can be null,
        // hence orEmpty when asking for the ref.
        val listQuery = ContractRouteArgs.query(listOfNotNull(input.name, input.phoneDigits).joinToString(" "))
        val showsExactly = listShowsExactly(input)
        // A list_ref is given only when the list screen would show exactly these matches;
        // otherwise list_note is sent instead.
        val listRef = if (showsExactly) listRefs.refFor(listQuery.orEmpty()) else null
        val unpriced = matched.count { it.amount == null }
        val calendarTarget = calendarTarget(input)

        val data = buildJsonObject {
            put(
                "filter",
                buildJsonObject {
                    input.name?.let { put("name", it) }
                    // Only the last four digits are echoed back, e.g. "01012345678" →
                    // "*******5678".
                    input.phoneDigits?.let { put("phone_digits", maskDigits(it)) }
                    input.dateFrom?.let { put("date_from", it.toString()) }
                    input.dateTo?.let { put("date_to", it.toString()) }
                    if (input.joinRoutes.isNotEmpty()) {
                        put(
                            "join_routes",
                            buildJsonArray {
                                input.joinRoutes.forEach { add(JsonPrimitive(it.label)) }
                            },
                        )
                    }
                    input.keyword?.let { put("keyword", it) }
                    put("limit", input.limit)
                    if (input.ignored.isNotEmpty()) {
                        put(
                            "ignored",
                            buildJsonArray {
                                input.ignored.forEach { add(JsonPrimitive(it)) }
                            },
                        )
                    }
                },
            )
            put("contract_count", matched.size)
            put("member_count", matchedMemberCount)
            // Contracts without an amount add 0 here; contracts_without_amount reports how many
            // there were.
            put("amount_sum", matched.sumOf { it.amount ?: 0L })
            if (unpriced > 0) put("contracts_without_amount", unpriced)
            // The cut is reported only through this flag; contract_count and amount_sum still
            // cover all matches.
            put("truncated", matched.size > shown.size)
            put(
                "contracts",
                buildJsonArray {
                    shown.forEach { contract ->
                        add(
                            buildJsonObject {
                                put("ref", contractRef(contract.id))
                                memberByContractId[contract.id]?.let {
                                    // This is the same ref as that person's entry in members,
                                    // built from the latest contract id, so the AI can pair a
                                    // contract with its member.
                                    put("member_ref", memberRef(it.latest.id))
                                }
                                contract.name.trim().takeIf(String::isNotEmpty)?.let { put("name", it) }
                                // A phone with fewer than four digits leaves phone_last4 out
                                // entirely.
                                phoneLast4(contract.phone)?.let { put("phone_last4", it) }
                                put("contract_date", contract.effectiveDate(zone).toString())
                                // False means contract_date came from the scan date, not from a
                                // written contract date.
                                put("date_from_contract", contract.contractDate != null)
                                // The amount is written as JSON null rather than left out, so the
                                // key is always present and a missing amount stays distinct from 0
                                // won.
                                put(
                                    "amount",
                                    contract.amount?.let(::JsonPrimitive) ?: JsonNull,
                                )
                                joinRoutesForAi(contract)?.let { put("join_routes", it) }
                                contract.paymentMethodsText()
                                    .takeIf(String::isNotBlank)
                                    ?.let { put("payment_methods", it) }
                                // An empty split map leaves payment_amounts out, which the tool
                                // description tells the AI means the split is unknown.
                                PaymentSplit.effective(contract)
                                    .takeIf(Map<PaymentMethod, Long>::isNotEmpty)
                                    ?.let { breakdown ->
                                        put(
                                            "payment_amounts",
                                            buildJsonObject {
                                                breakdown.forEach { (method, won) ->
                                                    put(method.label, won)
                                                }
                                            },
                                        )
                                    }
                                safeNotes(contract.notes)?.let { put("notes", it) }
                            },
                        )
                    }
                },
            )
            put(
                "members",
                buildJsonArray {
                    matchedMembers.forEach { member ->
                        add(
                            buildJsonObject {
                                put("ref", memberRef(member.latest.id))
                                member.name.takeIf(String::isNotBlank)?.let { put("name", it) }
                                phoneLast4(member.phone)?.let { put("phone_last4", it) }
                                put("contract_count", member.contractCount)
                                put("total_amount", member.totalAmount)
                                // 합계엔 금액 없는 계약이 0원으로 들어가므로 그 수를 알린다.
                                val memberUnpriced = member.contracts.count { it.amount == null }
                                // member.contracts come from grouping the full list, so this count
                                // also includes that person's contracts outside this search's
                                // filter.
                                if (memberUnpriced > 0) put("contracts_without_amount", memberUnpriced)
                                put("last_contract_date", member.latest.effectiveDate(zone).toString())
                            },
                        )
                    }
                },
            )
            if (listRef != null) {
                put("list_ref", listRef)
            } else {
                // 날짜·가입경로·특이사항 조건은 목록 화면이 받지 않는다.
                put("list_note", LIST_NOTE)
            }
            calendarTarget?.let { put("calendar_ref", it.ref) }
        }

        // Card targets follow the payload order: shown contracts, then members, then the list,
        // then the calendar.
        val targets = buildList {
            shown.forEach { add(contractTarget(it, today, zone)) }
            matchedMembers.forEach { add(memberTarget(it, today, zone)) }
            if (listRef != null) {
                add(AssistantTarget(ref = listRef, route = listRoute(listQuery), screenLabel = listLabel(input.name, input.phoneDigits)))
            }
            calendarTarget?.let(::add)
        }

        return AssistantToolResult(data, targets)
    }

    // ── 표시·안전화 ──────────────────────────────────────────────────────────

    /** [matches] 필터가 목록 화면의 필터(이름·연락처)와 **완전히** 같은 조건인지 —
     *  다르면 list_ref 대신 list_note를 준다. */
    fun listShowsExactly(input: Input): Boolean =
        input.dateFrom == null && input.dateTo == null &&
            input.joinRoutes.isEmpty() && input.keyword == null

    /** 연락처의 끝 4자리 숫자 — 숫자가 4자리보다 적으면 null. */
    fun phoneLast4(phone: String): String? =
        phone.filter(Char::isDigit).takeIf { it.length >= 4 }?.takeLast(4)

    /** 특이사항을 AI로 내보낼 때: [safeText]로 번호를 가리고 [NOTES_MAX]에서 자른다. */
    fun safeNotes(notes: String): String? = safeText(notes, NOTES_MAX)

    /**
     * 사장님 자유 입력을 AI로 내보낼 때의 공통 안전화: 공백 접기 → 번호
     * 가림([maskNumbers]) → [max] 길이 제한(…). 비었으면 null.
     */
    fun safeText(text: String, max: Int): String? {
        // Whitespace is folded first, so a run of spaces or line breaks inside a number shrinks to
        // one space, within the 0–4 separator characters SEP allows.
        val oneLine = WHITESPACE.replace(text, " ").trim()
        if (oneLine.isEmpty()) return null
        val masked = maskNumbers(oneLine)
        // The ellipsis takes one slot of max, so the result never exceeds max. With NOTES_MAX 80
        // it is at most 79 characters plus "…". Masking runs before the cut, so a number split at
        // the edge is already hidden.
        return if (masked.length <= max) masked else masked.take(max - 1).trimEnd() + "…"
    }

    /**
     * 긴 번호 가리기 — 전각 숫자를 반각으로 바꾼 뒤:
     *  - 전화 형식([PHONE_IN_TEXT])은 "연락처(끝 1234)"로,
     *  - 구분자로 이어진 숫자 묶음([NUMBER_CHAIN])은 자릿수 합이
     *    [LONG_NUMBER_DIGITS] 이상이고 날짜의 연속이 아니면 "번호(끝 1234)"로 바꾼다.
     */
    fun maskNumbers(text: String): String = text
        .map { if (it in '０'..'９') it - 0xFEE0 else it } // full-width → ASCII
        .joinToString("")
        .replace(PHONE_IN_TEXT) { "연락처(끝 ${lastDigits(it.value)})" }
        .replace(NUMBER_CHAIN) { m ->
            val groups = DIGIT_GROUP.findAll(m.value).map { it.value }.toList()
            // Phones were already rewritten by PHONE_IN_TEXT, so their leftover four digits fall
            // under the limit here. A chain stays when its digits total under 10 or it reads as
            // dates: "2025.10.03" (8 digits) and "2025.10.03-2025.10.31" (16 digits, two dates)
            // stay, while "1234-5678-9012" (12 digits) becomes "번호(끝 9012)".
            if (groups.sumOf(String::length) < LONG_NUMBER_DIGITS || isDateRun(groups)) {
                m.value
            } else {
                "번호(끝 ${lastDigits(m.value)})"
            }
        }

    /** 계약의 가입경로 이름들(AI용) — '기타'에만 자유 문구를 [OTHER_ROUTE_MAX]까지
     *  안전화해 덧붙인다. 없으면 null. */
    fun joinRoutesForAi(contract: ContractRecord): String? =
        contract.joinRoutes.sortedBy(Enum<JoinRoute>::ordinal).joinToString(", ") { route ->
            val other = contract.joinRouteOther
                ?.takeIf { route == JoinRoute.OTHER }
                ?.let { safeText(it, OTHER_ROUTE_MAX) }
            // Only OTHER carries the free text. Routes are sorted by ordinal so the string comes
            // out in a fixed order.
            if (other != null) "기타($other)" else route.label
        }.takeIf(String::isNotBlank)

    /** '목록에서 보기' 목적지 — 계약 목록 화면을 이 검색어로 연다. */
    fun listRoute(query: String?): ContractHomeRoute = ContractHomeRoute(query = query)

    /** 회원 카드 목적지 — 대표 계약에서 회원 화면을 연다. */
    fun memberRoute(anchorContractId: Long): MemberHomeRoute = MemberHomeRoute(openMemberAnchorId = anchorContractId)

    /** 날짜 조건이 하루이거나 한 달 전체이고 다른 조건이 없으면 그 날·그 달의
     *  계약 달력 대상을 만든다. */
    fun calendarTarget(input: Input): AssistantTarget? {
        // Both ends are required; a range open on either side gets no calendar.
        val from = input.dateFrom ?: return null
        val to = input.dateTo ?: return null
        // 이름·전화·가입경로·특이사항 조건이 있으면 달력이 이 결과와 맞지 않는다.
        if (input.name != null || input.phoneDigits != null || input.joinRoutes.isNotEmpty()) return null
        if (input.keyword != null) return null

        val month = YearMonth.from(from)
        return when {
            from == to -> AssistantTarget(
                ref = "$CALENDAR_REF_PREFIX-$from",
                route = ContractHomeRoute(tab = "Calendar", date = from.toString()),
                screenLabel = "${KoreanFormat.monthDay(from)} 계약 달력",
            )
            // from == to is tested first, so a one-day range always gets a day calendar. A full
            // month such as 2026-02-01..2026-02-28 gives the ref "ct-cal-2026-02", and any other
            // span gives none.
            from == month.atDay(1) && to == month.atEndOfMonth() -> AssistantTarget(
                ref = "$CALENDAR_REF_PREFIX-$month",
                route = ContractHomeRoute(tab = "Calendar", month = month.toString()),
                screenLabel = "${KoreanFormat.yearMonth(month.year, month.monthValue)} 계약 달력",
            )
            else -> null
        }
    }

    fun listLabel(name: String?, phoneDigits: String?): String = when {
        name != null -> "‘$name’ 계약 목록"
        // A phone-only list shows just the last four digits in its label, as the payload does.
        phoneDigits != null -> "연락처 ‘${phoneDigits.takeLast(4)}’ 계약 목록"
        else -> "전체 계약 목록"
    }

    private fun contractTarget(contract: ContractRecord, today: LocalDate, zone: ZoneId): AssistantTarget {
        val name = contract.name.trim()
        val day = contract.effectiveDate(zone)
        // Without a name, the label falls back to the contract day from dayText.
        return AssistantTarget(
            ref = contractRef(contract.id),
            route = ContractHomeRoute(openContractId = contract.id),
            screenLabel = if (name.isNotEmpty()) "$name 님 계약서" else "${dayText(day, today)} 계약서",
            card = AssistantCard(
                kind = AssistantCardKind.CONTRACT,
                title = name.ifEmpty { "이름 없음" },
                subtitle = ContractRowText.subtitle(contract),
                amount = contract.amount,
                date = day,
                // 이미지는 경로만 싣는다.
                imagePath = contract.imagePath?.takeIf(String::isNotBlank),
            ),
        )
    }

    private fun memberTarget(member: Member, today: LocalDate, zone: ZoneId): AssistantTarget {
        val name = member.name.trim()
        val day = member.latest.effectiveDate(zone)
        return AssistantTarget(
            ref = memberRef(member.latest.id),
            route = memberRoute(member.latest.id),
            screenLabel = if (name.isNotEmpty()) "$name 님 회원 정보" else "회원 정보",
            card = AssistantCard(
                kind = AssistantCardKind.MEMBER,
                title = name.ifEmpty { "이름 없음" },
                subtitle = "계약 ${member.contractCount}건 · 최근 ${dayText(day, today)}",
                amount = member.totalAmount,
                date = day,
            ),
        )
    }

    /** 올해면 월·일만, 아니면 연도를 앞에 붙인다. */
    fun dayText(date: LocalDate, today: LocalDate): String =
        if (date.year == today.year) {
            KoreanFormat.monthDay(date)
        } else {
            "${date.year}년 ${KoreanFormat.monthDay(date)}"
        }

    /**
     * 입력의 join_route 값들 — 단일 문자열과 문자열 배열을 모두 받는다.
     */
    private fun joinRouteTexts(json: JsonObject): List<String> {
        val raw = json["join_route"] ?: return emptyList()
        // JsonNull is itself a JsonPrimitive whose content is "null". It has to be dropped here,
        // or the text "null" would land in ignored as an unknown join route.
        val names = when (raw) {
            is JsonArray -> raw.mapNotNull { (it as? JsonPrimitive)?.takeUnless { p -> p is JsonNull }?.content }
            is JsonPrimitive -> if (raw is JsonNull) emptyList() else listOf(raw.content)
            else -> emptyList()
        }
        // 쉼표·'/'·'·'로 묶어 와도 따로 본다.
        return names.flatMap { it.split(',', '/', '·') }.map(String::trim).filter(String::isNotEmpty)
    }

    // ── 텍스트 정리 ──────────────────────────────────────────────────────────

    /** AI용 검색 숫자 표시: 끝 4자리만 남기고 앞은 '*'로 가린다(자릿수는 그대로).
     *  4자리 이하면 그대로. */
    private fun maskDigits(digits: String): String =
        if (digits.length <= 4) digits else "*".repeat(digits.length - 4) + digits.takeLast(4)

    /** 비교용: 공백·대소문자를 모두 지운다(특이사항 부분일치의 정규화). */
    private fun compact(text: String): String = text.lowercase().filterNot(Char::isWhitespace)

    /** ASCII 숫자 중 끝 4자리. */
    private fun lastDigits(text: String): String = text.filter { it in '0'..'9' }.takeLast(4)

    /** 숫자 묶음들이 [from]부터 끝까지 날짜(YYYYMMDD, 연·월·일, 연·월)로만 이어지는지. */
    private fun isDateRun(groups: List<String>, from: Int = 0): Boolean {
        // This parse backtracks. At each position it tries one 8-digit YYYYMMDD group, then
        // year·month·day across three groups, then year·month across two, and it succeeds only if
        // the rest parses too. "2025-10-03-1234" fails because "1234" fits no form, so it gets
        // masked.
        if (from == groups.size) return true
        val group = groups[from]
        if (group.length == 8 &&
            isDate(group.take(4), group.substring(4, 6), group.takeLast(2)) &&
            isDateRun(groups, from + 1)
        ) {
            return true
        }
        if (from + 2 < groups.size &&
            isDate(group, groups[from + 1], groups[from + 2]) &&
            isDateRun(groups, from + 3)
        ) {
            return true
        }
        return from + 1 < groups.size && isYear4(group) && isMonth(groups[from + 1]) && isDateRun(groups, from + 2)
    }

    /**
     * Lengths are checked before toInt, so an over-long digit group short-circuits to false
     * instead of overflowing. Groups hold only ASCII digits, so toInt never meets other
     * characters.
     */
    private fun isDate(year: String, month: String, day: String): Boolean =
        (isYear4(year) || year.length == 2) && isMonth(month) &&
            day.length in 1..2 && day.toInt() in 1..31

    private fun isYear4(text: String): Boolean = text.length == 4 && text.toInt() in 1900..2099

    private fun isMonth(text: String): Boolean = text.length in 1..2 && text.toInt() in 1..12

    // ── 상수 ─────────────────────────────────────────────────────────────────

    /** AI가 보낸 이름 검색어의 길이 상한. */
    private const val NAME_MAX = 30
    /** AI가 보낸 특이사항 검색어의 길이 상한. */
    private const val KEYWORD_MAX = 40

    /** 지역·통신사 번호(앞의 0 뒤). */
    private const val AREA = "(?:1[016789]|2|[3-6][1-5]|[5-8]0\\d?)"

    /** 숫자 사이에 올 수 있는 구분자(공백 제외). */
    private const val SEPARATOR_CHARS = ".\\-\u2010\u2011\u2012\u2013\u2014\u2015\u2212\uff0d/_()\u00b7"

    /** 전화 형식의 구분자 자리: 공백·구분자 0~4자. */
    private const val SEP = "[\\s.\\-\u2010\u2011\u2012\u2013\u2014\u2015\u2212\uff0d/_()\u00b7]{0,4}"

    /** 이름 끝의 호칭 — [cleanName]이 이름이 남는 한 되풀이해 뗀다. */
    private val HONORIFICS = listOf("고객님", "회원님", "님")

    private val WHITESPACE = Regex("\\s+")

    /** 전화 형식: 국가코드(+82)나 0으로 시작해 지역·통신사 번호, 3~4자리 국번,
     *  4자리 번호가 구분자([SEP])로 이어진다. */
    private val PHONE_IN_TEXT = Regex(
        "(?<![\\d+])" +
            "\\(?(?:" +
            "\\+?82$SEP(?:\\(0\\)|0)?$SEP" + // +82 / +82-10 …
            "|0" + // 010 / 031 / 02 …
            ")" +
            AREA + // 지역·통신사 번호
            "$SEP\\d{3,4}" +
            "$SEP\\d{4}(?!\\d)",
    )

    /** 구분자로 묶인 숫자들 `25-10-3-24`: 숫자의 연쇄, 사이 구분자 1~2개
     *  허용(공백은 제외) — 범위를 통째로 삼킨다. */
    private val NUMBER_CHAIN = Regex("(?<!\\d)\\d+(?:[$SEPARATOR_CHARS]{1,2}\\d+)*")

    private val DIGIT_GROUP = Regex("\\d+")

}
