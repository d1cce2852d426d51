package com.velnerio.feature.inventory.model

/**
 * 한글 문장 도우미 — 받침에 따른 조사 선택, 누락 필드 안내 문장, 한글 금액 표기.
 *
 * [josaIGa]는 마지막 음절의 받침 유무에 따라 *"이" / "가"*를 고른다 — 한글 음절이 아니면 *"이(가)"*.
 */
object KoreanText {

    /**
     * [word]의 마지막 글자 받침 유무에 따라 조사 "이" 또는 "가"를 돌려준다.
     *  - 받침 있음 → "이" (예: 에어팟 → "이")
     *  - 받침 없음 → "가" (예: 아이패드 → "가")
     *  - 한글 음절이 아니거나 빈 문자열 → "이(가)".
     */
    fun josaIGa(word: String): String {
        val last = word.trim().lastOrNull() ?: return "이(가)"
        // 한글 음절(U+AC00~U+D7A3) 여부
        if (last !in '\uAC00'..'\uD7A3') return "이(가)"
        // Each lead syllable spans 28 final-consonant variants, so remainder 0 means no final
        // consonant. For example, '가' (0xAC00) gives 0 → "가".
        val jong = (last.code - 0xAC00) % 28   // 0이면 받침 없음
        return if (jong == 0) "가" else "이"
    }

    /**
     * 누락 필드 안내 문장 — "A·B가/이 비어 있어요."를 만든다. [josaIGa]로 전체 묶음의 끝 글자에 맞춰
     * 조사를 붙인다(예: [상품] → "상품이 비어 있어요.", [상품, 날짜] → "상품·날짜가 비어 있어요.").
     */
    fun missingFieldsSentence(labels: List<String>): String {
        val joined = labels.joinToString("·")
        // The particle depends only on the last label's final syllable.
        return "$joined${josaIGa(joined)} 비어 있어요."
    }

    /** 금액(원 단위 정수)을 한글 금액 표기로 — 억/만/나머지로 나눠 각 부분에 천단위 구분을 적용한다.
     *  예: 1_320_000 → "132만원", 120_000 → "12만원", 700 → "700원". 0 이하는 "0원". */
    fun amountWords(amount: Long): String {
        if (amount <= 0) return "0원"
        val eok = amount / 100_000_000L
        val man = (amount % 100_000_000L) / 10_000L
        val won = amount % 10_000L
        val parts = mutableListOf<String>()
        // Zero parts are dropped. For example, 100_050_000 gives eok 1, man 5, won 0 → "1억 5만원".
        if (eok > 0) parts += "${DraftText.groupThousands(eok.toString())}억"
        if (man > 0) parts += "${DraftText.groupThousands(man.toString())}만"
        if (won > 0) parts += DraftText.groupThousands(won.toString())
        return "${parts.joinToString(" ")}원"
    }
}
