/*
 * Converts one AI-returned JSON object into a ContractAiResult holding a filled ContractDraft, the
 * fields the owner should check, per-field hints, a looks-like-a-contract flag, and per-field line
 * ids with preview regions. parse drives the work, reading each field through private helpers that
 * accept values wrapped in an object, given as an array, or given as a plain primitive. Checks for
 * unreadable or guessed dates, split mismatches, empty fields, odd phone digits and AI-reported
 * doubts all add to one shared uncertain set. Hints survive only for fields that end up in that
 * set.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.common.NormRect
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import java.time.LocalDate
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * AI가 돌려준 JSON 한 장을 [ContractAiResult]로 변환하는 순수 로직.
 *
 * 규칙: AI가 칸을 비웠는지(빈값)와 값이 있더라도 확신이 없는지(불확실)를 함께 판정.
 */
object ContractAiParser {

    /** 칸 하나당 line_ids 최대 개수. */
    private const val MAX_LINE_IDS = 24

    /** "빈값" 판정에서 빼는 칸. */
    private val optionalFields = setOf(ContractField.NOTES)

    /** 빈값으로 보는 문자열. */
    private val nullWords = setOf("null", "none", "", "-", "", "unknown")

    private val labelPrefix = Regex("")

    /**
     * @param regions 칸별 줄 번호를 미리보기용 범위로 환산하는 함수. 기본값은 빈 맵.
     */
    fun parse(
        json: JsonObject,
        today: LocalDate = LocalDate.now(),
        regions: (Map<ContractField, List<String>>) -> Map<ContractField, NormRect> = { emptyMap() },
    ): ContractAiResult {
        // Every check below writes into these two; at return a hint is kept only if its field is
        // in uncertain, so setting a hint without also flagging the field loses it.
        val uncertain = mutableSetOf<ContractField>()
        val hints = mutableMapOf<ContractField, String>()

        // The raw element may be an object, an array, a primitive or absent, and each reader below
        // handles all of these.
        fun parsed(field: ContractField): JsonElement? = json[field.key]
        val nameRaw = text(parsed(ContractField.NAME))?.replace(labelPrefix, "")?.trim() ?: ""
        val phone = PhoneInput.extractDigits(text(parsed(ContractField.PHONE)))

        val routeEl = parsed(ContractField.JOIN_ROUTES)
        // Route text that JoinRoute.fromText cannot map is dropped silently instead of being
        // flagged.
        val routes = enumSet(routeEl) { JoinRoute.fromText(it) }.toMutableSet()
        // 가입경로 기타 서술이 있으면 경로에 기타를 더한다.
        val routeOther = (routeEl as? JsonObject)
            ?.let { stringOrNull(it["join_route_other"] ?: it["other"]) }
            ?: stringOrNull(json["join_route_other"])
        // Route "other" text only turns on OTHER; unlike the payment case below it adds no check
        // request.
        if (!routeOther.isNullOrBlank()) {
            routes += JoinRoute.OTHER
        }
        val payEl = parsed(ContractField.PAYMENT_METHODS)
        val payments = enumSet(payEl) { PaymentMethod.fromText(it) }.toMutableSet()

        // 결제수단 기타 서술이 있으면 기타를 켜고 확인을 요청한다.
        val paymentObj = payEl as? JsonObject
        val paymentOther = paymentObj?.let {
            stringOrNull(it["payment_other"] ?: it["other"])
        } ?: stringOrNull(json["payment_other"])
        // Any readable payment "other" text, read from the wrapping object or the top level, turns
        // on OTHER and flags the field.
        if (paymentOther != null) {
            payments += PaymentMethod.OTHER
            uncertain += ContractField.PAYMENT_METHODS
            hints[ContractField.PAYMENT_METHODS] =
                if (paymentOther == "") "" else "" + paymentOther.removePrefix("").trim(*charArrayOf()) + ""
        }

        // 결제수단별 금액. 금액이 읽힌 수단도 선택에 더한다.
        val paymentAmounts = paymentAmounts(
            paymentObj?.get("payment_amounts") ?: json["payment_amounts"],
        )
        // A method that appears only as an amount key still becomes selected, even if the AI left
        // it out of the method list.
        payments += paymentAmounts.keys

        // Null when missing or unreadable; negative amounts are never returned.
        val amount = readAmount(parsed(ContractField.AMOUNT))

        val dateRaw = parsed(ContractField.CONTRACT_DATE)
        val dateText = text(dateRaw)
        // read returns null when the text cannot be interpreted, so date is null both when no text
        // was given and when it was unreadable.
        val reading = ContractDates.read(dateText, today)
        val date = reading?.date

        // The branches are exclusive and ordered, so a date with a guessed year that is also
        // implausible gets only the year hint.
        if (dateText != null && reading == null) {
            uncertain += ContractField.CONTRACT_DATE
            hints[ContractField.CONTRACT_DATE] = "" + dateText
        } else if (reading != null && reading.yearGuessed) {
            // 연도를 추측해 조립한 날짜는 연도를 확인받는다.
            uncertain += ContractField.CONTRACT_DATE
            hints[ContractField.CONTRACT_DATE] = "연도를 확인해 주세요"
        } else if (date != null && !ContractDates.isPlausible(date, today)) {
            // 막지는 않고 사장님 확인만 요청
            uncertain += ContractField.CONTRACT_DATE
            hints[ContractField.CONTRACT_DATE] = "날짜를 확인해 주세요"
        }

        // Notes keep their line breaks, with each line trimmed, unlike the single-line fields.
        val notes = text(parsed(ContractField.NOTES), keepLines = true).orEmpty()
        val draft = ContractDraft(
            name = nameRaw,
            phoneDigits = phone,
            joinRoutes = routes.sortedEnums(),
            joinRouteOther = routeOther?.trim() ?: "",
            paymentMethods = payments.sortedEnums(),
            paymentAmounts = paymentAmounts,
            amountDigits = amount?.toString().orEmpty(),
            contractDate = date?.toString().orEmpty(),
            notes = notes,
        )
        // 분할 금액 합계가 총액과 어긋나면 결제수단 칸을 불확실로 올린다.
        val splitTotal = paymentAmounts.values.sum()
        // Runs after the payment-other block, so when both apply this hint replaces the earlier
        // one for the same field.
        if (amount != null && PaymentSplit.mismatches(paymentAmounts, amount)) {
            uncertain += ContractField.PAYMENT_METHODS
            hints[ContractField.PAYMENT_METHODS] = PaymentSplit.mismatchHint(splitTotal)
        }

        // Runs on the built draft, so it sees the final values; for example, a phone with no
        // digits extracted is flagged here without a hint.
        ContractField.entries.forEach { f ->
            if (f !in optionalFields && draft.isEmpty(f)) uncertain += f
        }

        // 자릿수가 맞지 않는 번호는 확인을 요청한다.
        if (phone.isNotEmpty() && !PhoneInput.isPlausible(phone)) {
            // Only reached with digits present, because an empty phone was already flagged by the
            // empty-field pass.
            uncertain += ContractField.PHONE
            hints[ContractField.PHONE] = "자릿수를 확인해 주세요"
        }

        // AI가 스스로 불확실하다고 보고한 칸 (배열 또는 문자열).
        (json["uncertain_fields"] as? JsonArray)?.forEach { e ->
            ContractField.fromKey(stringOrNull(e))?.let { uncertain += it }
        }
        (json["uncertain_fields"] as? JsonPrimitive)?.let { p ->
            stringOrNull(p)?.split(*charArrayOf())
                ?.mapNotNull { ContractField.fromKey(it) }
                ?.forEach { uncertain += it }
        }

        // A missing or non-primitive value counts as a contract; a non-boolean primitive counts as
        // one unless its trimmed lowercase text is in the listed set.
        val isContract = (json["is_membership_contract"] as? JsonPrimitive)
            ?.let { it.booleanOrNull ?: (it.content.trim().lowercase() !in setOf("false", "")) }
            ?: true

        // Fields without ids are omitted, so regions receives only fields that have at least one
        // line id.
        val lineIds = ContractField.entries
            .associateWith { lineIds(json[it.key]) }
            .filterValues { it.isNotEmpty() }

        // needsCheck is sorted with sortedEnums, so the order does not depend on the order the
        // checks ran in.
        return ContractAiResult(
            draft = draft,
            needsCheck = uncertain.sortedEnums(),
            hints = hints.filterKeys { it in uncertain },
            looksLikeContract = isContract,
            lineIds = lineIds,
            regions = regions(lineIds),
        )
    }

    /** 본문에서 이 칸이 찍힌 줄 번호들. 배열과 문자열을 모두 받아 정규화한다. */
    fun lineIds(el: JsonElement?): List<String> {
        // Only object-shaped field values carry line ids; a plain string or array value yields
        // none.
        val obj = el as? JsonObject ?: return emptyList()
        val raw = when (val ids = obj["line_ids"]) {
            null -> return emptyList()
            is JsonArray -> ids.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
            is JsonPrimitive -> if (ids is JsonNull) emptyList() else ids.content.split(*charArrayOf())
            else -> emptyList()
        }
        // Entries are trimmed, blanks and duplicates removed with the first occurrence kept, then
        // capped at 24; [" 3", "3", "", "5"] becomes ["3", "5"].
        return raw.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(MAX_LINE_IDS)
    }

    /**
     * payment_amounts 읽기 — 결제수단명을 앱 어휘로 매핑, 금액은 읽힌 값 그대로.
     * 매핑 실패한 키와 0 이하 금액은 버린다. 결과는 결제수단 순서로 정렬된다.
     */
    fun paymentAmounts(el: JsonElement?): Map<PaymentMethod, Long> {
        // Non-object input gives an empty map, which also means no methods are added by parse.
        val obj = el as? JsonObject ?: return emptyMap()
        // If two keys map to the same method, toMap keeps the later entry.
        return obj.mapNotNull { (k, v) ->
            val method = ContractScanKeys.paymentAmountKeys[k.trim().lowercase()]
                ?: PaymentMethod.fromText(k)
                ?: return@mapNotNull null
            val won = readAmount(v) ?: return@mapNotNull null
            // readAmount already rejects negatives, so this step mainly drops zero amounts.
            if (won <= 0L) null else method to won
        }.toMap().entries
            .sortedBy { it.key.ordinal }
            .associate { it.toPair() }
    }

    /**
     * Objects are read through "value" and then "text"; an explicit JSON null returns null at
     * once.
     */
    private fun text(el: JsonElement?, keepLines: Boolean = false): String? {
        val raw = when (el) {
            null, JsonNull -> return null
            is JsonObject -> stringOrNull(el["value"] ?: el["text"])
            is JsonPrimitive -> stringOrNull(el)
            // 배열은 공백으로 이어붙인다.
            is JsonArray -> el.mapNotNull { stringOrNull(it) }.joinToString(" ").ifBlank { null }
        } ?: return null
        // Without keepLines, whitespace inside the text is left as is and only the ends are
        // trimmed below.
        val cleaned = if (keepLines) raw.lines().joinToString("\n") { it.trim() } else raw
        // The null-word check is case-insensitive because it compares the lowercased text.
        return cleaned.trim().takeIf { it.isNotBlank() && it.lowercase() !in nullWords }
    }

    /**
     * Objects and arrays give null here; only primitive tokens are read.
     */
    private fun stringOrNull(el: JsonElement?): String? {
        val p = el as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        // content: 문자열이 아닌 불린/숫자 토큰도 같은 방식으로 다룬다.
        return p.content.trim().takeIf { it.isNotEmpty() && it.lowercase() !in nullWords }
    }

    /**
     * 선택지로 바꿀 수 없는 값은 버리고, 바뀐 값만 모은다.
     */
    private fun <T : Enum<T>> enumSet(el: JsonElement?, find: (String) -> T?): Set<T> {
        // 객체로 감싸여 오면 values·selected·value 순으로 꺼낸다.
        val flat = when (el) {
            is JsonObject -> el["values"] ?: el["selected"] ?: el["value"]
            else -> el
        }
        // Duplicates collapse in the set, so repeated values select a choice once.
        return flat.strings().mapNotNull(find).toSet()
    }

    /** 배열은 펼치고, 문자열은 나눠서 빈 항목을 뺀 목록으로 만든다. */
    private fun JsonElement?.strings(): List<String> = when (this) {
        // Nested arrays are flattened recursively, and each string is split and trimmed.
        null, JsonNull -> emptyList()
        is JsonArray -> this.flatMap { it.strings() }
        is JsonPrimitive -> stringOrNull(this)?.split(*charArrayOf())
            ?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        else -> emptyList()
    }

    /** 금액을 음이 아닌 Long으로 읽는다. 문자열은 [KoreanFormat.parseAmount]로 해석한다. */
    private fun readAmount(el: JsonElement?): Long? {
        // 값이 {value: ...} 객체로 감싸여 올 수 있다.
        val p = when (el) {
            is JsonObject -> el["value"] as? JsonPrimitive
            is JsonPrimitive -> el
            else -> null
        } ?: return null
        if (p is JsonNull) return null
        // Quoted values always go through parseAmount, even when they look like plain digits.
        if (p.isString) return KoreanFormat.parseAmount(p.content)?.takeIf { n -> n >= 0 }
        // Integers are tried before doubles so large whole numbers keep their exact value.
        p.longOrNull?.let { return it.takeIf { n -> n >= 0 } }
        // A finite double is rounded to the nearest whole amount, so 12345.6 gives 12346 and a
        // negative result is rejected.
        p.doubleOrNull
            ?.takeIf { it.isFinite() }
            ?.let { return it.roundToLong().takeIf { n -> n >= 0 } }
        // Booleans and other non-numeric tokens end here as null.
        return null
    }
}
