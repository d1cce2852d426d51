package com.velnerio.feature.inventory.model

import java.text.Normalizer

/**
 * 품목 조각을 재고 줄로 바꾸는 텍스트 규칙.
 */
object StockText {

    /**
     * 음수 수량 표기 — "(-1)", "(−2개)", 줄 첫머리 "-3".
     */
    private val NEGATIVE_COUNT = Regex("(^|[\\s(])[-−–]\\d")

    /** 품명 꼬리에 띄어 붙은 부호 기호 — "BM ×", "I *". */
    private val TRAILING_SIGN = Regex("\\s+[*×]$")

    /**
     * 품명 끝에 붙은 곱셈 기호 — "20L*", "20L x".
     */
    private val TRAILING_MULTIPLY = Regex("\\s*[*×xX]$")

    /**
     * [unit]이 치수 단위([ItemsText.SIZE_UNITS])인지.
     */
    fun isSizeUnit(unit: String): Boolean = unit.trim().lowercase() in ItemsText.SIZE_UNITS

    /**
     * 품목명을 비교용 키로 만든다 — 유니코드 호환 정규화, 소문자, 공백 제거.
     */
    fun key(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFKC)
            .lowercase()
            .filterNot(Char::isWhitespace)

    /** 기록의 품목 텍스트에서 재고 줄들을 뽑는다. 같은 키·단위는 수량을 합친다. */
    fun lines(category: InventoryCategory, itemsText: String?): List<StockLine> {
        // Keyed by key and unit, in first-seen order. The same name with different units stays as
        // separate lines.
        val byItem = linkedMapOf<Pair<String, String>, StockLine>()
        for (piece in ItemsText.split(itemsText)) {
            val line = lineOf(category, piece) ?: continue
            val id = line.key to line.unit
            // Repeated key and unit add up. Quantities 2 and 3 become one line of 5, at the first
            // one's position.
            byItem[id] = byItem[id]?.let { it.copy(quantity = it.quantity + line.quantity) } ?: line
        }
        return byItem.values.toList()
    }

    /**
     * 조각 하나가 반품인지 — 음수 수량이 있거나 "반품"이 들어 있으면.
     */
    fun isReturn(piece: String): Boolean =
        NEGATIVE_COUNT.containsMatchIn(piece) || "반품" in piece

    /**
     * 조각 하나를 재고 한 줄로. 반품이거나 읽을 수 없으면 null.
     */
    fun lineOf(category: InventoryCategory, piece: String): StockLine? {
        // Returns are dropped, not subtracted, so they never lower a total.
        if (isReturn(piece)) return null
        return line(category, ItemsText.parsePiece(piece) ?: return null)
    }

    /** 파싱된 조각을 한 줄로. 수량이 없으면 "한 개"로 본다. */
    fun line(category: InventoryCategory, item: InventoryItem): StockLine? {
        val name = stripMultiplier(ItemsText.cleanName(item.name))
        if (name.isEmpty()) return null
        // NaN or infinite quantities count as missing, so they give one 개.
        val quantity = item.quantity?.takeIf { it.isFinite() }
        // A size quantity goes into the name, so different sizes stay as separate lines, each
        // counted as one.
        val (entryName, count, unit) = when {
            quantity == null -> Triple(name, 1.0, "개")
            // 치수 단위 수량은 이름에 붙여 한 개로 센다.
            isSizeUnit(item.unit) ->
                Triple(name + " " + ItemsText.quantityText(quantity) + item.unit.trim(), 1.0, "개")
            else -> Triple(name, quantity, ItemsText.unitOrDefault(item.unit))
        }
        // Only the plain branch can reach here with zero or a negative count.
        if (count <= 0) return null
        return StockLine(category, key(entryName), entryName, count, unit)
    }

    /**
     * 품명 끝의 곱셈·부호 기호를 떼어 낸다.
     * 띄어 붙은 부호는 늘 떼고, 곱셈 기호는 남은 말단이 치수일 때만 뗀다.
     */
    fun stripMultiplier(name: String): String {
        var text = name.trim()
        // A spaced trailing sign is removed whatever comes before it.
        if (TRAILING_SIGN.containsMatchIn(text)) return TRAILING_SIGN.replace(text, "").trim()
        val match = TRAILING_MULTIPLY.find(text) ?: return text
        val head = text.substring(0, match.range.first)
        // The multiply symbol is cut only when what is left ends in a size. Otherwise the text
        // comes back whole.
        return if (ItemsText.endsWithSize(head.trimEnd())) head.trim() else text
    }

    /**
     * 세 값으로 품목 조각을 만든다 — [ItemsText.piece]의 재고판.
     * 단위는 [ItemsText.unitOrDefault]로 채운다.
     */
    fun piece(name: String, quantity: Double, unit: String): String =
        ItemsText.piece(InventoryItem(name, quantity, ItemsText.unitOrDefault(unit)))
}
