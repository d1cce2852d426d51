/*
 * Builds the Korean system prompt for the assistant model and the JSON schema of the final
 * `respond` tool. The prompt is assembled in this order: fixed persona text, date rules from
 * `today`, tool and answer rules, and then optional sections. The optional sections are screen
 * operation, write tools, feature guides, openable screens and the previous conversation.
 * `systemPrompt` pulls in `relativeDates`, `writeRules` and `conversationBlock`, and every
 * function depends only on its arguments and the constant rule lists, so calls can happen in any
 * order.
 */
package com.velnerio.feature.assistant

import com.velnerio.core.ai.AiTool
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.assistant.AssistantScreen
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * AI 어시스턴트의 지시문을 만든다.
 */
object AssistantPrompt {

    /** 직전 대화 블록의 제목. */
    const val CONVERSATION_TITLE =
        "방금 나눈 대화 (지금 질문이 이어서 묻는 말일 때만 참고)"

    /** 답을 쓸 때 지키는 규칙. */
    internal val ANSWER_RULES = listOf(
        "해요체로 1~2문장, 짧고 쉽게. 마크다운, 목록 기호, 이모지는 쓰지 마.",
        "물어본 것에만 답해. 못 하는 이유나 한계를 설명하지 말고, 사과나 \"제가 확인한 건 아니지만\" 같은 덧붙이는 말도 하지 마.",
        "보여 달라는 요청이면 화면을 열고 한 문장으로만 말해(\"11월 3일 입고 기록이에요.\").",
        "앱으로 할 수 없는 일(도구나 화면으로 할 수 없는 일)을 부탁하면 \"그건 아직 할 수 없어요.\"처럼 한 문장으로만 답해.",
        "숫자에는 단위를 붙이고(\"52,000원\", \"3개\", \"2건\"), 날짜는 \"11월 3일\"처럼 말해.",
        "전화번호는 절대 전부 말하지 마. 꼭 필요하면 \"뒷자리 5678\"처럼만 말해.",
        "기록에 없는 사람이나 물건을 만들어 내지 마. 못 찾았으면 못 찾았다고 한 문장으로 말해."
    )

    /** 언제 대화를 참조해야 하고, 어떻게 다뤄야 하는지 — 오남용을 막는 규칙. */
    internal val CONVERSATION_RULES = listOf(
        "지금 질문이 위 대화를 가리킬 때만(\"그 사람\", \"그거\", \"거기\", \"금액은?\"처럼) 참고해. " +
            "아니면 위 대화는 없는 것처럼 지금 질문에만 답해.",
        "앞의 답에 대해 말하거나, 맞는지 따지거나, 고치거나, 사과하지 마.",
        "숫자, 이름, 날짜는 이번 질문에서 부른 도구 결과로만 말해. " +
            "이어서 묻는 말이면 위에 나온 이름이나 날짜로 도구를 다시 불러서 찾아 " +
            "(show와 cards에도 이번에 다시 찾은 ref만 넣어)."
    )

    /** 저장 도구 설명 앞에 붙는 공통 안내. */
    const val WRITE_TOOL_NOTE =
        "[저장 도구] 사장님이 분명히 추가해 달라고 할 때만 써. 묻기만 하면 쓰지 마. " +
            "여러 개면 한 번에 모아서 써."

    /** 화면 도구가 붙었을 때의 규칙. */
    internal val SCREEN_RULES = listOf(
        "사장님이 화면의 한 부분을 보여 달라거나(\"업무 도구 보여줘\", \"계약 내용 보여줘\"), 버튼·탭을 눌러 달라거나, 검색창에 써 달라거나, 스크롤해 달라고 하면 화면 도구로 직접 해 줘. " +
            "화면을 열기만 하면 되는 요청(\"계약서 관리 열어줘\")은 화면 도구 없이 respond의 show를 써.",
        "다른 화면이 필요하면 먼저 open_screen으로 열어. 화면 도구 결과의 screen에 지금 화면의 요소(id, kind, label, state)가 있어. " +
            "그 결과에 나온 id와 label로만 다음 동작을 골라.",
        "구역이나 항목을 보여 줄 때는 screen_scroll_to에 화면에 쓰인 글자(구역 제목, 항목 이름)를 넣어. " +
            "위치가 아니라 글자로 찾아.",
        "예: \"업무 도구 보여줘\" → open_screen(\"screen-home\") → screen_scroll_to(\"업무 도구\") → respond.",
        "예: \"홍길동 님 계약 내용 보여줘\" → search_contracts(name=\"홍길동\") → open_screen(그 계약의 ref, 예: \"ct-5\") → screen_scroll_to(\"계약 내용\") → respond.",
        "화면 도구로 화면을 바꿨으면 respond의 show는 null로 두고 답은 한 문장으로 짧게 해(\"업무 도구를 보여 드렸어요.\").",
        "locked 요소나 도구가 거절한 것(삭제, 빼기, 초기화, 로그아웃, 저장하지 않고 나가기, 고친 내용을 덮는 다시 분석, API 키 창 같은 것)은 다시 시도하지 말고, 사장님이 직접 누르셔야 한다고 답해. " +
            "비밀번호나 API 키는 입력하지 마."
    )

    /** 마지막에 답을 돌려주는 도구의 이름. */
    const val RESPOND_TOOL = "respond"

    /** 답, 열어 줄 화면, 근거 카드를 스키마로 받는 최종 답 도구. */
    val respondTool: AiTool = AiTool(
        RESPOND_TOOL,
        "마지막에 꼭 한 번 호출하는 최종 답이에요(기록이 필요하면 도구로 찾아본 뒤). answer는 1~2문장으로 짧게.",
        buildJsonObject {
            // JSON Schema object with three properties; the model's final call must match this
            // shape.
            put("type", "object")
            put(
                "properties",
                buildJsonObject {
                    put(
                        "answer",
                        buildJsonObject {
                            put("type", "string")
                            put(
                                "description",
                                "화면에 보여 주고 소리로 읽어 줄 답. 해요체 1~2문장으로 짧게(보여 달라는 요청이면 한 문장). " +
                                    "마크다운·이모지 없이, 숫자는 단위와 함께(52,000원, 3개). " +
                                    "못 하는 이유나 한계 설명, 앞의 답 이야기, 사과는 넣지 마."
                            )
                        }
                    )
                    put(
                        "show",
                        buildJsonObject {
                            // A type array of string and null lets the model send null explicitly
                            // when no screen should open.
                            put("type", JsonArray(listOf(JsonPrimitive("string"), JsonPrimitive("null"))))
                            put(
                                "description",
                                "지금 열어 줄 화면의 ref 하나(도구 결과의 ref나 screen- ref). " +
                                    "사장님이 보거나 열거나 확인하거나 찾아 달라고 하면 채우고, " +
                                    "몇 개·얼마·몇 건처럼 묻기만 하면 null."
                            )
                        }
                    )
                    put(
                        "cards",
                        buildJsonObject {
                            put("type", "array")
                            put("items", buildJsonObject { put("type", "string") })
                            // `MAX_CARDS` is declared below `respondTool`, but as a `const val`
                            // its value is inlined, so the schema never sees an uninitialized
                            // zero.
                            put("maxItems", MAX_CARDS)
                            put("description", "답의 근거로 보여 줄 기록 ref 목록(최대 ${MAX_CARDS}개, 중요한 순서대로). 없으면 빈 배열.")
                        }
                    )
                }
            )
            // Only `answer` is required, so `show` and `cards` may be absent from the model's
            // call.
            put("required", JsonArray(listOf(JsonPrimitive("answer"))))
        }
    )

    /** respond의 cards에 넣을 수 있는 기록 카드의 최대 개수. */
    const val MAX_CARDS = 6

    /**
     * Returns the whole prompt as one string. `hasTools` swaps between two tool-rule sets,
     * `screenTools` adds screen-operation rules and an extra write rule, and a non-blank entry in
     * `writeTools` adds the write section. Empty `guides`, `screens` or `conversation` leave their
     * sections and headers out entirely.
     */
    fun systemPrompt(
        today: LocalDate,
        guides: List<String>,
        screens: List<AssistantScreen>,
        hasTools: Boolean = true,
        screenTools: Boolean = false,
        writeTools: List<String> = emptyList(),
        conversation: List<ConversationTurn> = emptyList()
    ): String = buildString {
        appendLine("너는 FLEX 골프샵 사장님이 쓰는 업무 앱 \"FLEX HELPER\"의 비서야.")
        appendLine("사장님이 말이나 글로 물어보면 앱에 저장된 기록을 도구로 찾아보고, 짧게 답하고, 맞는 화면을 열어 줘.")
        appendLine()
        // Today is written in both `KoreanFormat.dateLong` and `KoreanFormat.date` form; the
        // second is the same form used for every range below.
        append("오늘: ").append(KoreanFormat.dateLong(today)).append(", ")
            .append(KoreanFormat.date(today)).append(" (한국 시간)")
        appendLine()
        appendLine()
        appendLine("날짜 규칙")
        val thisMonthStart = today.withDayOfMonth(1)
        // `plusMonths` rolls December over into January of the next year, so subtracting a year
        // below yields January of the current year.
        val nextMonthStart = thisMonthStart.plusMonths(1)
        // 다음 달의 작년 — 연도 없이 말하면 올해가 아니라 작년이 되는 가장 가까운 달
        val nextMonthLastYear = YearMonth.from(nextMonthStart.minusYears(1))
        // Three worked samples for the model: the 1st of this month stays in this year, the 1st of
        // next month moves back a year, and the sample month expands to its full first-to-last-day
        // range.
        appendLine(
            "- 연도 없는 날짜나 달(예: \"${nextMonthLastYear.monthValue}월\")은 오늘을 넘지 않는 가장 가까운 것이야. " +
                "(오늘 기준 \"${KoreanFormat.monthDay(thisMonthStart)}\" = ${KoreanFormat.date(thisMonthStart)}, " +
                "\"${KoreanFormat.monthDay(nextMonthStart)}\" = ${KoreanFormat.date(nextMonthStart.minusYears(1))}, " +
                "\"${nextMonthLastYear.monthValue}월\" = ${range(nextMonthLastYear.atDay(1), nextMonthLastYear.atEndOfMonth())})"
        )
        // Ranges are precomputed so the model copies them instead of counting weekdays or month
        // lengths itself.
        appendLine("- 오늘 기준으로 이미 계산해 둔 기간이야. 그대로 써: ${relativeDates(today)}")
        appendLine("- 한 주는 월요일부터 일요일까지야.")
        appendLine("- 기간은 시작일과 끝일을 모두 포함해. 하루만 찾을 때는 date_from과 date_to에 같은 날을 넣어.")
        appendLine()
        appendLine("도구 규칙")
        // Without tools the model is told it cannot look records up, but it may still open a
        // screen.
        if (hasTools) {
            appendLine("- 숫자, 이름, 날짜는 이번 질문에서 부른 도구의 결과나 아래 기능 안내(그림 가격표)에 있는 것으로만 답해. 짐작하거나 지어내지 마.")
            appendLine("- 화면만 열어 달라거나 그림 가격을 물으면 도구 없이 바로 respond를 불러.")
            appendLine("- 맞는 기록이 없으면 조건을 넓혀서(기간을 늘리거나, 키워드를 줄이거나, 이름의 일부로) 한 번 더 찾아봐.")
            appendLine("- 음성 인식이라 이름이 잘못 들렸을 수 있어. \"님\"과 띄어쓰기를 뺀 이름, 비슷한 이름으로도 찾아봐.")
            appendLine("- 도구 결과의 note에 적힌 주의사항은 답에 꼭 반영해.")
        } else {
            appendLine("- 지금은 기록을 찾는 도구가 없어. 기록에 대한 질문에는 지금은 찾아볼 수 없다고 말하고, 맞는 화면이 있으면 열어 줘.")
            appendLine("- 아래 기능 안내(그림 가격표)에 없는 숫자나 기록 내용을 짐작하거나 지어내지 마.")
        }
        appendLine()
        appendLine("답 규칙")
        // Each rule is prefixed with a dash, matching the other bullet sections.
        for (rule in ANSWER_RULES) appendLine("- $rule")
        appendLine()
        appendLine("화면 규칙 (respond의 show와 cards)")
        appendLine("- 사장님이 보거나 열거나 확인하고 싶어하면(\"보여줘, 열어줘, 확인해 줘, 찾아줘\") 또는 화면 이름을 말하면 show를 꼭 채워. " +
            "\"어제 들어온 거 뭐 있는지 확인해 줘\"처럼 묻는 말(뭐, 몇)이 섞여 있어도 이런 말이 있으면 답과 함께 화면을 열어.")
        appendLine("- \"몇 개, 얼마, 몇 건, 언제\"처럼 묻기만 하고 보여/확인/열어/찾아 같은 말이 없으면 show는 null로 두고, 근거가 되는 기록을 cards에 넣어.")
        appendLine("- 맞는 기록이 하나면 그 기록의 ref. 여러 건이 모두 한 회원의 계약이면 회원 ref(member_ref). 그 밖에 여러 건이면 list_ref. 0건이면 show는 null.")
        appendLine("- show와 cards에는 도구 결과에 나온 ref나 아래 화면 ref만 넣어. ref를 지어내지 마.")
        appendLine("- cards는 최대 6개, 중요한 순서대로.")
        // Screen rules appear only when screen tools are attached, since they name `open_screen`
        // and the `screen_` tools.
        if (screenTools) {
            appendLine()
            appendLine("화면 조작 (open_screen과 screen_ 도구)")
            for (rule in SCREEN_RULES) appendLine("- $rule")
        }
        // Names are trimmed and blanks dropped, so a list of only blank names produces no write
        // section.
        val writes = writeTools.map { it.trim() }.filter { it.isNotEmpty() }
        if (writes.isNotEmpty()) {
            appendLine()
            appendLine("추가 도구 (${writes.joinToString(", ")})")
            // `screenTools` is forwarded so the rule against screen tools after writing appears
            // only when those tools exist.
            for (rule in writeRules(screenTools)) appendLine("- $rule")
        }
        // Blank guide lines are dropped; if none remain, the "기능 안내" header is omitted too.
        val guideLines = guides.map { it.trim() }.filter { it.isNotEmpty() }
        if (guideLines.isNotEmpty()) {
            appendLine()
            appendLine("기능 안내")
            for (line in guideLines) appendLine("- $line")
        }
        if (screens.isNotEmpty()) {
            appendLine()
            appendLine("열 수 있는 화면 (ref: 이름)")
            // These refs, together with refs from tool results, are the only values the rules
            // allow in `show` and `cards`.
            for (s in screens) appendLine("- ${s.ref}: ${s.label}")
        }
        // 직전 대화는 가장 아래에 둔다.
        if (conversation.isNotEmpty()) {
            appendLine()
            // `append` rather than `appendLine`, because `conversationBlock` already ends with a
            // newline.
            append(conversationBlock(conversation))
        }
        appendLine()
        // The closing instruction is the last text, with no trailing newline.
        append("마지막에는 반드시 respond 도구를 한 번 호출해서 답을 끝내.")
    }

    /**
     * 직전 대화의 왕복들을 보여 준 기록(또는 추가한 기록)과 함께 적고, 그 대화를 쓰는 규칙을 붙인다.
     */
    fun conversationBlock(turns: List<ConversationTurn>): String = buildString {
        appendLine(CONVERSATION_TITLE)
        for (turn in turns) {
            // Question and answer are inserted verbatim between double quotes.
            append("- 사장님: \"").append(turn.question).append("\" / 비서: \"")
                .append(turn.answer).append('"')
            // A turn with an empty `shown` list gets no record suffix at all.
            if (turn.shown.isNotEmpty()) {
                // 저장한 턴은 "보여 준 기록"이 아니라 "추가한 기록"으로 적는다.
                append(if (turn.wrote) " / 추가한 기록: " else " / 보여 준 기록: ")
                append(turn.shown.joinToString(", "))
            }
            // The "undone" note is added only for write turns; `undone` on a turn with `wrote`
            // false prints nothing.
            if (turn.wrote && turn.undone) {
                append(" (사장님이 되돌려서 지금은 없어요)")
            }
            appendLine()
        }
        appendLine("이 대화를 쓰는 규칙")
        for (rule in CONVERSATION_RULES) appendLine("- $rule")
    }

    /**
     * 추가 도구 설명 앞에 [WRITE_TOOL_NOTE]를 붙인다.
     */
    fun writeToolDescription(description: String): String =
        "$WRITE_TOOL_NOTE ${description.trim()}".trim()

    /** 저장 도구가 붙었을 때의 규칙. */
    internal fun writeRules(screenTools: Boolean): List<String> = listOfNotNull(
        "기록을 저장하는 도구야. 사장님이 분명히 추가해 달라고 할 때만 써. 묻기만 하면 쓰지 마.",
        "여러 개를 추가할 때는 되도록 한 번에 모아서 써(한 질문에 같은 도구 3번까지). " +
            "추가한 뒤에는 무엇을 추가했는지 한 문장으로 답해(\"카스 500ml 24캔을 추가했어요.\"). " +
            "추가하지 못한 것이 있으면 그것도 말해.",
        "추가한 뒤에는 화면 도구를 쓰지 말고 바로 respond를 불러."
            .takeIf { screenTools }
    )

    /**
     * 오늘 기준으로 이미 계산해 둔 상대 날짜 — 요일과 주를 모델이 세지 않게 한다.
     */
    internal fun relativeDates(today: LocalDate): String {
        // `previousOrSame` keeps today when it is Monday; on a Sunday it goes back six days,
        // matching the Monday-to-Sunday week rule.
        val thisWeekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val thisMonth = YearMonth.from(today)
        // `minusMonths` on January yields December of the previous year.
        val lastMonth = thisMonth.minusMonths(1)
        // Last week runs from the Monday seven days before `thisWeekStart` to the Sunday just
        // before it. "This year" ends on day `lengthOfYear()`, which is 365 or 366, so it is
        // always December 31.
        return listOf(
            "어제 = ${KoreanFormat.date(today.minusDays(1))}",
            "그저께 = ${KoreanFormat.date(today.minusDays(2))}",
            "이번 주 = ${range(thisWeekStart, thisWeekStart.plusDays(6))}",
            "지난주 = ${range(thisWeekStart.minusWeeks(1), thisWeekStart.minusDays(1))}",
            "이번 달 = ${range(thisMonth.atDay(1), thisMonth.atEndOfMonth())}",
            "지난달 = ${range(lastMonth.atDay(1), lastMonth.atEndOfMonth())}",
            "올해 = ${range(today.withDayOfYear(1), today.withDayOfYear(today.lengthOfYear()))}"
        ).joinToString(", ")
    }

    /** 시작일~끝일. */
    private fun range(from: LocalDate, to: LocalDate): String =
        "${KoreanFormat.date(from)}~${KoreanFormat.date(to)}"
}
