package com.velnerio.feature.inventory.ui.stock

import com.velnerio.feature.inventory.model.ItemsText

/** 수량/품목명 입력 가드. */
object StockInput {
    /** 품목명 길이 한도. */
    const val MAX_NAME: Int = 100

    /**
     * 품목명을 길이 한도로 자릅니다. [existing]이 주어지면 그 길이를
     * 한도의 하한으로 둡니다.
     */
    fun name(raw: String, existing: String? = null): String =
        raw.take(maxOf(MAX_NAME, existing?.length ?: 0))

    /** 빠른 입력 칩 단위. */
    val UNITS: List<String> = listOf("개", "캔", "병", "박스", "봉", "팩")

    /** [text]를 수량으로 파싱합니다. 숫자가 아니거나 유한하지 않거나 음수면 null입니다. */
    fun quantity(text: String): Double? {
        // Commas are stripped first, so "1,200" parses as 1200.0; blank or non-numeric text gives
        // null.
        val value = text.trim().replace(",", "").toDoubleOrNull() ?: return null
        if (!value.isFinite() || value < 0) return null
        return value
    }

    /** 수량을 표시 문자열로. */
    fun text(quantity: Double): String = ItemsText.quantityText(quantity)

    /** 현재 [text]에 [delta]를 더해 표시 문자열로 돌려줍니다(±1 스텝). 0 미만은 0으로 내립니다. */
    fun step(text: String, delta: Int): String {
        // Unparseable or blank text counts as 0, so stepping +1 from "" gives 1.
        val next = (quantity(text) ?: 0.0) + delta
        return text(next.coerceAtLeast(0.0))
    }

    /** 소수 입력을 허용하는 숫자 새니타이저 — 숫자와 첫 '.'만 남기고 최대 9자로 자릅니다. */
    fun sanitize(raw: String): String {
        val out = StringBuilder()
        var seenDot = false
        for (c in raw) {
            when {
                c.isDigit() -> out.append(c)
                // Only the first dot is kept; later dots are dropped but their digits stay, so
                // "1.2.3" becomes "1.23".
                c == '.' && !seenDot -> {
                    out.append(c)
                    seenDot = true
                }
            }
        }
        // The 9-character cap applies after filtering, so "1,234,567,890" becomes "123456789".
        return out.toString().take(9)
    }
}
