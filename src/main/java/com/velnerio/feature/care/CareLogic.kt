package com.velnerio.feature.care

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.ui.components.FlexFailure
import com.velnerio.core.ui.time.SeoulTime
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

/** 서버 에러 → ui 에러 모델. 네트워크 에러는 오프라인으로 보인다. */
internal fun ServerError.toFailure() = FlexFailure(
    message = message,
    offline = code == ServerErrorCode.NETWORK,
)

/**
 * 성장 관리 feature 의 순수 로직. *입력 형식* 과 *표시* 규칙만 둔다.
 */
object CareLogic {

    const val MEDIA_MAX = 6
    const val TEXT_MAX = 2000
    const val NAME_MAX = 20

    /** 추세에 남길 최근 점 수. 긴 히스토리도 최근 10개로 덜어낸다. */
    const val TREND_POINTS = 10

    /** 앱에 가입하지 않은 회원 안내 문구. */
    const val NOT_JOINED = "아직 앱에 가입하지 않았어요"

    /** 레슨 기록이 없을 때의 안내 문구. */
    const val NO_RECORDS = "아직 레슨 기록이 없어요."

    /** 레벨 4단계 id, 낮은 단계부터. */
    val levelIds = listOf("intro", "beginner", "intermediate", "advanced")

    // ── 입력 ────────────────────────────────────────────────────────────────────

    /** 전화번호에서 숫자만 남긴다. "010-1234-5678" 과 "01012345678" 을 같게 만들기 위해. */
    fun digits(text: String): String = text.filter { it.isDigit() }

    /** 등록 입력을 검사해 오류 문구를 돌려준다. 문제가 없으면 null. */
    fun validateRegister(name: String, phone: String): String? {
        if (name.trim().isEmpty()) return "이름을 입력해 주세요."
        if (name.trim().length > NAME_MAX) return "이름은 20자까지 쓸 수 있어요."
        val phoneDigits = digits(phone)
        // Any input with no digits counts as no phone and passes.
        if (phoneDigits.isEmpty()) return null // 폰을 안 알고 있는 멤버도 등록은 된다.
        // Any "01" prefix is accepted, for example a 10-digit "011…".
        if (!phoneDigits.startsWith("01") || phoneDigits.length !in 10..11) {
            return "전화번호를 다시 확인해 주세요. (010으로 시작하는 10~11자리)"
        }
        return null
    }

    /**
     * 등록 결과를 화면 분기로 바꾼다. '이미 가입함' 은 **에러가 아니라 결과** 다.
     */
    fun registerOutcome(result: RegisterResult): RegisterOutcome =
        if (result.created) RegisterOutcome.Created(result.member)
        else RegisterOutcome.Existing(result.member)

    /**
     * Only the "member_has_pro" reason maps to HasPro. Every other error becomes Failed, flagged
     * when the code is NETWORK.
     */
    fun registerOutcome(error: ServerError): RegisterOutcome =
        if (error.reason == "member_has_pro") RegisterOutcome.HasPro(
            // 서버 문구를 그대로 보여주고, 비어 있으면 기본 문구를 쓴다.
            error.message.ifBlank { "이미 다른 프로님 회원이에요. 관리자에게 말씀해 주세요." },
        ) else RegisterOutcome.Failed(error.message, error.code == ServerErrorCode.NETWORK)

    /** 레벨 id 의 표시 라벨. 모르는 id 면 null. */
    fun levelLabel(level: String?): String? = when (level) {
        "intro" -> "입문"
        "beginner" -> "초급"
        "intermediate" -> "중급"
        "advanced" -> "상급"
        null -> null
        else -> null
    }

    // ── 목록 ────────────────────────────────────────────────────────────────────

    /** 이름순. */
    fun sortMembers(items: List<Member>): List<Member> = items.sortedBy { it.name }

    /**
     * 멤버 카드 부제: 레벨, 다음 레슨(없으면 최근 레슨), 앱 가입 여부.
     * 최근 레슨은 마지막 레슨일과 최신 회고 날짜 중 더 최근 날짜를 쓴다.
     */
    fun memberSubtitle(member: Member, newestNoteDate: String? = null): String {
        // Dates that fail to parse are dropped. If neither date parses, no recent lesson is shown.
        val lastLesson = listOfNotNull(member.lastLessonDate, newestNoteDate)
            .mapNotNull { SeoulTime.parseDate(it) }
            .maxOrNull()
        val next = member.nextBookingAt?.let { "다음 레슨 " + SeoulTime.shortDate(SeoulTime.date(it)) }
        val last = lastLesson?.let { "최근 레슨 " + SeoulTime.shortDate(it) }
        // A next booking replaces the recent lesson. The fallback text appears only when there is
        // no level, no lesson date, and the member is linked.
        return listOfNotNull(
            levelLabel(member.level),
            next ?: last,
            if (member.linked) null else "앱 가입 전",
        ).joinToString(" · ").ifBlank { "레슨 기록 없음" }
    }

    /** 숫자만 든 전화번호를 3-4-4 / 3-3-4 로 끊어 보여준다. 다른 길이는 그대로. */
    fun phoneText(digits: String?): String {
        if (digits.isNullOrBlank()) return "번호 없음"
        return when (digits.length) {
            // For example, "01012345678" gives "010-1234-5678", and a 10-digit "0111234567" gives
            // "011-123-4567".
            11 -> digits.substring(0, 3) + "-" + digits.substring(3, 7) + "-" + digits.substring(7)
            10 -> digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6)
            else -> digits
        }
    }

    // ── 스킬 ────────────────────────────────────────────────────────────────────

    /** none → practice → done → none 으로 순환한다. */
    fun nextSkillStatus(current: String): String = when (current) {
        "none" -> "practice"
        "practice" -> "done"
        else -> "none"
    }

    /** 템플릿이 준 라벨을 우선 쓰고, 없으면 기본 문구를 쓴다. */
    fun statusLabel(status: String, template: SkillTemplate): String =
        template.statuses.firstOrNull { it.id == status }?.label
            ?: when (status) {
                "practice" -> "연습 중"
                "done" -> "완성"
                else -> "시작 전"
            }

    /**
     * 템플릿 + 진행을 표 행으로 묶는다.
     * 보관된 항목은 진행이 있을 때("none" 이 아닐 때)만 남긴다.
     */
    fun skillRows(template: SkillTemplate, skills: List<SkillEntry>): List<Pair<SkillItem, String>> {
        // If two entries share an itemId, associateBy keeps the last one.
        val byItem = skills.associateBy { it.itemId }
        return template.items
            .filter { item -> !item.archived || (byItem[item.id]?.status ?: "none") != "none" }
            .map { item -> item to (byItem[item.id]?.status ?: "none") }
    }

    fun skillSummary(rows: List<Pair<SkillItem, String>>): String =
        "${rows.count { it.second == "done" }} / ${rows.size} 완성"

    // ── 측정 ────────────────────────────────────────────────────────────────────

    /**
     * 항목별 추세. **(날짜, id) 로 정렬해** 최근 TREND_POINTS 개만 남긴다.
     * 보관된 항목은 측정이 있을 때만 남긴다.
     */
    fun trends(measurements: List<Measurement>, template: MeasureTemplate): List<Pair<MeasureItem, Trend>> {
        val byItem = measurements.groupBy { it.itemId }
        return template.items
            .filter { item -> !item.archived || byItem.containsKey(item.id) }
            .map { item ->
                val points = byItem[item.id].orEmpty()
                    .sortedWith(compareBy({ it.measuredOn }, { it.id }))
                    .takeLast(TREND_POINTS)
                item to Trend(item.id, points)
            }
    }

    /**
     * 그래프용 정규화 (0..1, 오를수록 *좋은* 쪽이 위). better=lower 면 뒤집는다.
     * 점이 둘 미만이거나 값이 모두 같으면 전부 가운데(0.5)로 둔다.
     */
    fun normalized(trend: Trend, item: MeasureItem): List<Float> {
        val values = trend.points.map { it.value }
        if (values.size < 2) return values.map { 0.5f }
        val lo = values.min()
        val hi = values.max()
        // This guard also prevents dividing by zero below.
        if (hi == lo) return values.map { 0.5f }
        return values.map { v ->
            val r = ((v - lo) / (hi - lo)).toFloat()
            if (item.better == "lower") 1f - r else r
        }
    }

    fun valueText(value: Double, item: MeasureItem): String {
        // Whole numbers print without a fraction, so 70.0 gives "70". Other values keep at most
        // one fraction digit with Korean grouping, so 1234.56 gives "1,234.6".
        val text = if (value == value.toLong().toDouble()) value.toLong().toString()
        else NumberFormat.getNumberInstance(Locale.KOREA).apply { maximumFractionDigits = 1 }.format(value)
        return text + item.unit
    }

    /**
     * 첫 기록 대비 변화 문구. 점이 둘 미만이거나 변화가 없으면 null.
     */
    fun changeText(trend: Trend, item: MeasureItem): String? {
        // Points that come from trends() are already cut to the last TREND_POINTS, so "처음" means
        // the oldest kept point, not the member's first record ever.
        if (trend.points.size < 2) return null
        val delta = trend.points.last().value - trend.points.first().value
        if (delta == 0.0) return null
        val amount = valueText(abs(delta), item)
        return "처음보다 $amount " + if (delta < 0) "줄었어요" else "늘었어요"
    }

    /** 호전 여부 (좋은 방향 기준). 단일·무변화는 null. */
    fun improved(trend: Trend, item: MeasureItem): Boolean? {
        // The sign of the change is read by the same rule as changeText, from the last point minus
        // the first.
        if (trend.points.size < 2) return null
        val delta = trend.points.last().value - trend.points.first().value
        if (delta == 0.0) return null
        return if (item.better == "lower") delta < 0 else delta > 0
    }

    fun parseValue(text: String): Double? {
        val value = text.trim().replace(",", ".").toDoubleOrNull() ?: return null
        return value.takeIf { it.isFinite() && it >= 0 }
    }

    // ── 회고 ────────────────────────────────────────────────────────────────────

    /** 제목은 레슨 날짜다. 날짜를 읽을 수 없으면 받은 문자열을 그대로 쓴다. */
    fun noteTitle(date: String): String =
        SeoulTime.parseDate(date)?.let { SeoulTime.dayLabel(it) } ?: date

    fun validateNote(
        practiced: String,
        comments: String,
        homework: String,
        memo: String,
        mediaCount: Int,
    ): String? {
        // Media alone counts as content, so a note with only photos passes this check.
        if (practiced.isBlank() && comments.isBlank() && homework.isBlank() && memo.isBlank() && mediaCount == 0) {
            return "내용을 하나는 적어 주세요."
        }
        // length counts UTF-16 units, not visible characters.
        if (listOf(practiced, comments, homework, memo).any { it.length > TEXT_MAX }) {
            return "각 칸은 2000자까지 쓸 수 있어요."
        }
        if (mediaCount > MEDIA_MAX) return "사진·영상은 6개까지 붙일 수 있어요."
        return null
    }

    /** 최신 레슨 순. 같은 날이면 작성 시각이 나중인 쪽. */
    fun sortNotes(notes: List<ProNote>): List<ProNote> =
        notes.sortedWith(compareByDescending<ProNote> { it.lessonDate }.thenByDescending { it.createdAt })

    /** 최신 레슨 순. 같은 날이면 작성 시각이 나중인 쪽. */
    fun sortMemberNotes(notes: List<NoteForMember>): List<NoteForMember> =
        notes.sortedWith(compareByDescending<NoteForMember> { it.lessonDate }.thenByDescending { it.createdAt })

    // ── 계약서 ──────────────────────────────────────────────────────────────────

    fun paymentLabel(name: String): String = when (name) {
        "CARD" -> "카드"
        "TRANSFER" -> "이체"
        "CASH" -> "현금"
        "OTHER" -> "기타"
        else -> name
    }

    fun contractLine(contract: ContractBrief): String =
        contract.paymentMethods.joinToString(" · ") { paymentLabel(it) }.ifBlank { "결제방식 없음" }

    fun amountText(amount: Long?): String =
        amount?.let { NumberFormat.getNumberInstance(Locale.KOREA).format(it) + "원" } ?: "금액 없음"

    fun contractDate(contract: ContractBrief): String {
        // An unreadable contractDate falls back to createdAt.
        val date = contract.contractDate?.let { SeoulTime.parseDate(it) } ?: SeoulTime.date(contract.createdAt)
        return "${date.year}년 " + SeoulTime.shortDate(date)
    }

    // ── 항목 추가 ───────────────────────────────────────────────────────────────

    /**
     * 라벨에서 영문 소문자/숫자만 남겨 id 를 만든다 (최대 20자, 남는 게 없으면 "item").
     * 기존 id 와 겹치면 _2, _3 … 을 붙여 비는 값을 찾는다.
     */
    fun newItemId(label: String, taken: Set<String>): String {
        // For example, "Hip Turn 2" gives "hipturn2". A label with no Latin letters or digits,
        // such as a Korean one, gives "item".
        val base = label.lowercase()
            .filter { it in 'a'..'z' || it in '0'..'9' }
            .take(20)
            .ifBlank { "item" }
        var candidate = base
        var n = 2
        // The 20-character cap applies only to base, so a suffixed id can be longer. If "item" and
        // "item_2" are taken, the result is "item_3".
        while (candidate in taken) {
            candidate = "${base}_${n}"
            n++
        }
        return candidate
    }
}
