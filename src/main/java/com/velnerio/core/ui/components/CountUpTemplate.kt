package com.velnerio.core.ui.components

import com.velnerio.core.common.KoreanFormat

/**
 * 카운트업용 문자열 템플릿 — 숫자 값만 바꿔 그리고 나머지 글자는 그대로 둔다.
 * 콤마 그룹이 있던 숫자는 [KoreanFormat.number]로 다시 그룹 구분기호를 붙인다.
 *
 * 파싱 불가(숫자 없음, 날짜류, 선행 0)면 [parse]가 null.
 */
class CountUpTemplate private constructor(
    /** n+1개 세그먼트 — 숫자[i]의 앞·사이·뒤 텍스트. */
    private val segments: List<String>,
    val numbers: List<Long>,
    private val grouped: List<Boolean>,
) {
    /** [values]를 이 템플릿 모양으로 재조립한다. */
    fun render(values: List<Long>): String = buildString {
        // Each value takes the text before it and its own comma flag, and segments.last() closes
        // the string. values should match numbers in size.
        values.forEachIndexed { i, v ->
            append(segments[i])
            append(if (grouped[i]) KoreanFormat.number(v) else v.toString())
        }
        append(segments.last())
    }

    /** 숫자 외 텍스트가 같은지 비교. */
    infix fun sameShapeAs(other: CountUpTemplate): Boolean = segments == other.segments

    override fun equals(other: Any?): Boolean =
        other is CountUpTemplate && segments == other.segments &&
            numbers == other.numbers && grouped == other.grouped

    override fun hashCode(): Int = 31 * (31 * segments.hashCode() + numbers.hashCode()) + grouped.hashCode()

    companion object {
        // 콤마 그룹("3,000") 또는 연속 숫자열.
        private val NumberToken = Regex("""\d{1,3}(?:,\d{3})+|\d+""")

        // 날짜류("2026.7.29", "05-10", "14:00", "2026년")는 카운트업 대상이 아니다.
        private val DateLike = Regex("""\d\s*[.\-:/]\s*\d|\d\s*년""")

        fun parse(text: String): CountUpTemplate? {
            // The whole text is rejected if any date-like pattern appears anywhere in it, even
            // beside a plain amount.
            if (DateLike.containsMatchIn(text)) return null
            val matches = NumberToken.findAll(text).toList()
            if (matches.isEmpty()) return null
            val segments = ArrayList<String>(matches.size + 1)
            val numbers = ArrayList<Long>(matches.size)
            val grouped = ArrayList<Boolean>(matches.size)
            var cursor = 0
            for (m in matches) {
                val token = m.value.replace(",", "")
                // 선행 0이 있는 숫자는 수량으로 보지 않는다.
                if (token.length > 1 && token.startsWith('0')) return null
                // A digit run beyond Long range fails the entire parse.
                val number = token.toLongOrNull() ?: return null
                segments += text.substring(cursor, m.range.first)
                numbers += number
                grouped += m.value.contains(',')
                // The range end is inclusive. For "총 3,000원" this gives segments "총 " and "원",
                // numbers [3000] and grouped [true].
                cursor = m.range.last + 1
            }
            segments += text.substring(cursor)
            return CountUpTemplate(segments, numbers, grouped)
        }
    }
}
