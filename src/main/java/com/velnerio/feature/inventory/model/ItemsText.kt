package com.velnerio.feature.inventory.model

import java.math.BigDecimal
import java.math.RoundingMode

/** 재료 텍스트(쉼표 구분)를 [InventoryItem] 목록으로 정규화합니다. */
object ItemsText {
    /**
     * fitsEdit compares against this limit; it caps how far an edit may grow the text, not the
     * length of text that is already there.
     */
    const val MAX_LENGTH = 5_000
    /**
     * format, replacePiece, addPiece and singleLine all join pieces with this, so each of them
     * turns newline-separated input into comma-separated text.
     */
    const val SEPARATOR = ", "
    const val EXAMPLE = "예) 떡볶이 1개, 김치만두 3개"
    /**
     * piece appends this when a name without a quantity would otherwise be read back with one;
     * NO_QUANTITY_SUFFIX recognises it, so parsePiece restores the whole name with a null
     * quantity.
     */
    const val NO_QUANTITY_MARK = "(수량 확인)"

    /**
     * Pairing follows position: an opener here only closes with the character at the same position
     * in CLOSE_BRACKETS, so "(" never closes with "]".
     */
    private const val OPEN_BRACKETS = "([（［"
    private const val CLOSE_BRACKETS = ")]）］"
    /**
     * Unit words are made of Hangul syllables, compatibility jamo and ASCII letters only, with no
     * digits or spaces.
     */
    private const val UNIT_CHARS = "[가-힣ㄱ-ㆎA-Za-z]"

    private val SEPARATORS = setOf(',', '，', '、', '\n', '\r')
    /**
     * These are compared after lowercasing, and every match becomes the default unit 개.
     */
    private val PIECE_UNITS = setOf("ea", "e/a", "pcs", "pc", "piece", "pieces")

    private val WHITESPACE = Regex("\\s+")
    /**
     * Whitespace must follow the marker, so "1. 떡볶이" loses "1. " while "1.5kg" is left alone.
     */
    private val BULLET = Regex("^(?:[-*•▪◦‣⁃]+|\\d{1,2}[.)])\\s+")
    /**
     * Strips trailing spaces, colons, hyphens, en dashes and equals signs, so "떡볶이: 2개" yields the
     * name "떡볶이".
     */
    private val TRAILING_PUNCTUATION = Regex("[\\s:：\\-–=]+$")
    private val CLEAN_UNIT = Regex("^$UNIT_CHARS{1,6}$")
    private val LEADING_UNIT = Regex("^$UNIT_CHARS{1,6}")
    /**
     * Accepts "(수량 미확인)", "(수량 확인)" and "(수량 확인 필요)" at the end of a piece, with spaces allowed
     * inside the parentheses.
     */
    private val NO_QUANTITY_SUFFIX = Regex(
        "\\s*\\(\\s*수량\\s*(?:미확인|확인(?:\\s*필요)?)\\s*\\)$",
    )
    /**
     * Group 1 is the number, which may contain commas and a decimal part. Group 2 is an optional
     * unit of up to six characters, and the match must reach the end: "만두 x3봉" gives 3 and 봉.
     * multiplies decides whether the symbol really counts.
     */
    private val MULTIPLIER = Regex(
        "[xX×*]\\s*(\\d[\\d,]*(?:\\.\\d+)?)\\s*($UNIT_CHARS{1,6})?$",
    )

    /** 수량 단위가 아닌, 재료명의 일부로 붙은 크기 단위(예: 원32리터) */
    val SIZE_UNITS = setOf(
        "ml", "l", "ℓ", "cc", "kg", "g", "mg",
        "oz", "lb", "cm", "mm", "m",
        "리터", "밀리", "키로", "킬로", "그램",
        "인분", "입", "매", "구",
    )
    /**
     * A digit must come right before the optional space and unit, matched case-insensitively.
     * "원32리터" and "콜라 1.5L" match, but "리터" alone does not.
     */
    private val ENDS_WITH_SIZE = Regex(
        "\\d(?:[.,]\\d+)?\\s*(?:${
            SIZE_UNITS.sortedByDescending { it.length }.joinToString("|")
        })$",
        RegexOption.IGNORE_CASE,
    )

    /** 원32리터처럼 숫자와 크기 단위가 붙은 이름으로 끝나면 true */
    fun endsWithSize(text: String): Boolean = ENDS_WITH_SIZE.containsMatchIn(text)
    /**
     * The groups are an optional "(", the number, an optional unit and an optional ")"; for "떡볶이
     * (2개)" they are "(", "2", "개" and ")".
     */
    private val TRAILING_QUANTITY = Regex(
        "(\\(?)(\\d[\\d,]*(?:\\.\\d+)?)\\s*($UNIT_CHARS{1,6})?(\\)?)$",
    )

    /**
     * [index]의 곱셈 기호가 수량을 나타내는지 판단합니다.
     * 앞이 크기 단위로 끝나면 곱셈, 앞 글자가 영문이면 곱셈이 아니며,
     * 앞 글자가 숫자이면 `*`·`×` 뒤에 바로 숫자가 올 때만 곱셈입니다.
     */
    private fun multiplies(piece: String, index: Int): Boolean {
        // A symbol at the start leaves no name, so parsePiece still rejects the match afterwards.
        if (index == 0) return true
        val before = piece[index - 1]
        val x = piece[index]
        val left = piece.substring(0, index).trimEnd()
        // A size right before the symbol, as in "콜라 500mlx2", makes it a multiplier even though a
        // letter precedes it.
        if (endsWithSize(left)) return true
        // A Latin letter before the symbol makes it part of a word, like the x in "Max3", so
        // TRAILING_QUANTITY gets the piece next.
        if (before in 'A'..'Z' || before in 'a'..'z') return false
        if (before.isDigit()) {
            // Between digits only * and × count, and only with a digit right after: "2*3"
            // multiplies, but "2x3" and "2* 3" do not.
            return (x == '*' || x == '×') && piece.getOrNull(index + 1)?.isDigit() == true
        }
        return true
    }

    /** 입력 텍스트를 재료 목록으로 변환합니다. 비어 있으면 빈 목록입니다. */
    fun parse(text: String?): List<InventoryItem> =
        split(text).mapNotNull { parsePiece(it) }

    /** 괄호 밖 쉼표(`,` `，` `、`)나 줄바꿈을 기준으로 재료 조각을 나눕니다. */
    fun split(text: String?): List<String> {
        if (text.isNullOrBlank()) return emptyList()

        // Brackets are analysed once over the whole text, so commas inside a matched pair stay in
        // one piece: "김치(매운, 순한) 2개" is a single piece.
        val groups = Brackets.of(text)
        val pieces = mutableListOf<String>()
        val current = StringBuilder()
        for (index in text.indices) {
            val char = text[index]
            // The separator character itself is dropped and never appended to a piece.
            if (isSplitAt(text, index, groups)) {
                // Pieces are trimmed and empty ones skipped, so ",,", blank lines and trailing
                // commas produce nothing.
                current.toString().trim().takeIf { it.isNotEmpty() }?.let(pieces::add)
                current.setLength(0)
            } else {
                current.append(char)
            }
        }
        // Flushes the last piece, which has no separator after it.
        current.toString().trim().takeIf { it.isNotEmpty() }?.let(pieces::add)
        return pieces
    }

    /** 재료 한 줄에서 이름/수량/단위를 추출합니다. 이름이 없으면 `null`입니다. */
    fun parsePiece(raw: String): InventoryItem? {
        // Full-width digits become ASCII first, because \d in these regexes only matches ASCII
        // digits.
        val collapsed = WHITESPACE.replace(normalizeDigits(raw), " ").trim()
        val piece = BULLET.replaceFirst(collapsed, "").trim()
        if (piece.isEmpty()) return null

        // An explicit marker wins over any number in the name; if nothing precedes the marker,
        // parsing continues with it as ordinary text.
        NO_QUANTITY_SUFFIX.find(piece)?.let { marker ->
            val name = piece.substring(0, marker.range.first).trim()
            if (name.isNotEmpty()) return InventoryItem(name, null, "")
        }

        // Tried before TRAILING_QUANTITY; a rejected or nameless multiplier falls through to the
        // trailing-number rule.
        MULTIPLIER.find(piece)
            ?.takeIf { multiplies(piece, it.range.first) }
            ?.let { match ->
                val name = cleanItemName(piece.substring(0, match.range.first))
                val quantity = parseNumber(match.groupValues[1])
                if (name.isNotEmpty() && quantity != null) {
                    return InventoryItem(name, quantity, unitOf(match.groupValues[2]))
                }
            }

        TRAILING_QUANTITY.find(piece)?.let { match ->
            val openCount = if (match.groupValues[1].isNotEmpty()) 1 else 0
            val closeCount = if (match.groupValues[4].isNotEmpty()) 1 else 0
            // The number must start the piece or follow a Hangul character or a non-letter other
            // than '.'. "Coke2" or "ver.2" therefore stays a plain name.
            val precededBySpace = match.range.first == 0 ||
                !piece[match.range.first - 1].let { !isHangul(it) && (it.isLetter() || it == '.') }
            val name = cleanItemName(piece.substring(0, match.range.first))
            val quantity = parseNumber(match.groupValues[2])
            if (openCount == closeCount && precededBySpace && name.isNotEmpty() && quantity != null) {
                return InventoryItem(name, quantity, unitOf(match.groupValues[3]))
            }
        }

        // Anything not matched above becomes a name with no quantity and an empty unit.
        return InventoryItem(piece, null, "")
    }

    /** 재료 목록을 입력창 텍스트로 되돌립니다. */
    fun format(items: List<InventoryItem>): String =
        items
            .filter { it.name.isNotBlank() }
            .map { piece(it) }
            .filter { it.isNotEmpty() }
            .joinToString(SEPARATOR)

    /** 재료 하나를 `이름 수량단위` 조각으로 내보냅니다. 수량이 없는데 이름이 수량처럼 읽히면 표시를 붙입니다. */
    fun piece(item: InventoryItem): String {
        // NaN and infinities are treated like a missing quantity.
        val quantity = item.quantity?.takeIf { it.isFinite() }
        if (quantity == null) {
            val name = safeName(item.name)
            if (name.isEmpty()) return ""
            // This checks the round trip. "원32리터" parses as name "원" with 32 리터, so it is written
            // "원32리터 (수량 확인)" and reads back whole with a null quantity.
            val parsed = parsePiece(name)
            val ambiguous = parsed?.quantity != null
            return if (ambiguous) "$name $NO_QUANTITY_MARK" else name
        }
        // The unit "봉(대)" splits into "봉" after the quantity and "(대)" after the name, so ("만두",
        // 3.0) gives "만두 (대) 3봉".
        val (unit, hangul) = writtenUnit(item.unit)
        val name = safeName(if (hangul.isNotEmpty()) "${item.name} $hangul" else item.name)
        if (name.isEmpty()) return ""
        // The unit follows the quantity with no space, the form TRAILING_QUANTITY reads back.
        return "$name ${quantityText(quantity)}$unit"
    }

    /** 수량을 사람이 읽기 쉬운 문자열로 만듭니다(불필요한 0 제거). */
    fun quantityText(value: Double): String {
        if (!value.isFinite()) return ""
        // Rounds to three decimals with HALF_UP, so 1.23456 becomes 1.235.
        val scaled = BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP)
        val stripped = scaled.stripTrailingZeros()
        // Plain form avoids exponent notation after stripping, so 1000.0 gives "1000", not "1E+3",
        // and 2.0 gives "2".
        return stripped.toPlainString()
    }

    /** 비어 있으면 기본 단위 `개`를 사용합니다. */
    fun unitOrDefault(unit: String?): String =
        unit?.trim()?.takeIf { it.isNotEmpty() } ?: "개"

    /** 사용자가 입력한 재료명의 앞뒤 공백을 없애고 연속 공백을 하나로 줄입니다. */
    fun cleanName(name: String): String = name.trim().replace(WHITESPACE, " ")

    /**
     * 재료명 한 칸만 쓸 때의 정리입니다.
     * - 짝이 맞지 않는 괄호와 재료 구분자(쉼표, 줄바꿈)를 공백으로 바꿔 한 재료로 남게 합니다.
     */
    fun safeName(name: String): String {
        val cleaned = cleanName(name)
        if (cleaned.isEmpty()) return ""
        val groups = Brackets.of(cleaned)
        val out = StringBuilder(cleaned.length)
        for (index in cleaned.indices) {
            val char = cleaned[index]
            val isBracket = char in OPEN_BRACKETS || char in CLOSE_BRACKETS
            // && binds tighter than ||, so a character is blanked if it is an unmatched bracket or
            // a split point: "김치(매운, 만두" becomes "김치 매운 만두".
            out.append(if (isBracket && !groups.matched[index] || isSplitAt(cleaned, index, groups)) ' ' else char)
        }
        // Spaces are collapsed again because replacements can leave runs of them, then the bullet
        // and trailing punctuation are stripped.
        return cleanItemName(BULLET.replaceFirst(cleanName(out.toString()), ""))
    }

    /** [index]번째 재료 조각을 [piece]로 바꾼 뒤 정리된 본문을 반환합니다. */
    fun replacePiece(text: String, index: Int, piece: String): String {
        val pieces = split(text).toMutableList()
        // An index out of range returns the text unchanged, without normalising it.
        if (index !in pieces.indices) return text
        val cleaned = cleanName(piece)
        // An empty replacement deletes the piece, and the rest is re-joined with SEPARATOR, so
        // newline-separated pieces come back comma-separated.
        if (cleaned.isEmpty()) pieces.removeAt(index) else pieces[index] = cleaned
        return pieces.joinToString(SEPARATOR)
    }

    /** 문자 한도 안에 들어오거나, 한도가 넘쳐도 편집으로 길이가 줄어들 때만 허용합니다. */
    fun fitsEdit(current: String, updated: String): Boolean =
        updated.length <= MAX_LENGTH || updated.length <= current.length

    /** [text]에 [piece]를 추가한 본문을 반환합니다. */
    fun addPiece(text: String, piece: String): String {
        // A blank piece leaves the text untouched; otherwise all existing pieces are re-split and
        // re-joined.
        val cleaned = cleanName(piece).takeIf { it.isNotEmpty() } ?: return text
        return (split(text) + cleaned).joinToString(SEPARATOR)
    }

    /**
     * 줄바꿈을 한 줄로 접습니다.
     * 앞 내용이 구분자로 끝나면 공백으로, 아니면 `, `로 줄을 잇습니다.
     */
    fun singleLine(text: String): String {
        // Lines are trimmed and blank ones dropped before joining.
        val lines = text.split('\n', '\r').map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.size <= 1) return lines.firstOrNull().orEmpty()
        return buildString {
            lines.forEachIndexed { index, line ->
                if (index > 0) {
                    val lastChar = lastOrNull()
                    // After a line ending in a comma-like separator only a space is added, so
                    // "떡볶이,\n만두" and "떡볶이\n만두" both become "떡볶이, 만두".
                    val separator = when (lastChar) {
                        null -> SEPARATOR
                        in SEPARATORS -> " "
                        else -> SEPARATOR
                    }
                    append(separator)
                }
                append(line)
            }
        }
    }

    /** 긴 본문을 칩/선택기 라벨로 줄입니다. */
    fun short(text: String, maxChars: Int = 60): String {
        val body = singleLine(text)
        if (body.length <= maxChars) return body
        // The cut text loses trailing commas, spaces and middle dots before the ellipsis, so the
        // label is at most maxChars + 1 characters long.
        return body.take(maxChars).trimEnd(',', ' ', '·') + "…"
    }

    /** 저장된 단위를 수량 뒤에 붙일 단위와 이름 뒤에 붙일 나머지로 나눕니다. */
    private fun writtenUnit(raw: String?): Pair<String, String> {
        val source = raw?.let(::cleanName).orEmpty()
        if (source.isEmpty()) return "개" to ""
        // A whole unit of one to six letters is kept as is.
        if (source.matches(CLEAN_UNIT)) return source to ""
        if (source.lowercase() in PIECE_UNITS) return "개" to ""

        val leading = LEADING_UNIT.find(source)?.value
        val remainder = source.substring(leading?.length ?: 0)
        // Leading letters followed by a remainder that starts with a non-alphanumeric character
        // are split off. Otherwise the whole source goes after the name with 개, so "1.5kg" writes
        // "만두 1.5kg 3개".
        return if (leading != null && remainder.isNotEmpty() && !remainder.first().isLetterOrDigit()) {
            leading to remainder.trim()
        } else {
            "개" to source
        }
    }

    private fun isSplitAt(text: String, index: Int, groups: Brackets): Boolean {
        val char = text[index]
        // Line breaks always split, even inside brackets.
        if (char == '\n' || char == '\r') return true
        if (char !in SEPARATORS) return false
        if (groups.inside[index]) return false
        // Only an ASCII comma can be a thousands separator, so '，' and '、' outside brackets always
        // split.
        return !(char == ',' && isGroupingComma(text, index))
    }

    /** `1,250,000`처럼 천 단위 구분 쉼표는 재료 구분자로 보지 않습니다. */
    private fun isGroupingComma(text: String, index: Int): Boolean {
        // A grouping comma needs a digit before it, exactly three digits after it and no fourth:
        // "1,250,000" keeps its commas, while "1,2" and "1,2345" split.
        if (index == 0 || !text[index - 1].isAsciiDigitOrFullWidth()) return false
        repeat(3) { position ->
            if (!(text.getOrNull(index + 1 + position)?.isAsciiDigitOrFullWidth() ?: return false)) return false
        }
        return text.getOrNull(index + 4)?.isAsciiDigitOrFullWidth() != true
    }

    private fun normalizeDigits(text: String): String =
        buildString(text.length) {
            for (char in text) {
                // Shifts '０' through '９' to '0' through '9' and leaves every other character
                // unchanged.
                append(if (char in '０'..'９') char - 0xFEE0 else char)
            }
        }

    private fun parseNumber(text: String): Double? =
        text.replace(",", "").toDoubleOrNull()?.takeIf { it.isFinite() }

    private fun unitOf(written: String): String {
        val unit = written.trim()
        // Matching is case-insensitive, so "PCS" or "EA" also become 개.
        if (unit.isEmpty() || unit.lowercase() in PIECE_UNITS) return "개"
        return unit
    }

    private fun cleanItemName(text: String): String =
        text.replace(TRAILING_PUNCTUATION, "").trim()

    private fun Char.isAsciiDigitOrFullWidth(): Boolean =
        this in '0'..'9' || this in '０'..'９'

    /** 한글 음절이나 호환 자모이면 true입니다. */
    private fun isHangul(char: Char): Boolean =
        char in '\uAC00'..'\uD7A3' || char in '\u3131'..'\u318E'

    /** `(`, `[`, `（`처럼 닫히기 전까지 하나의 재료를 이루는 문자를 찾아냅니다. */
    private class Brackets(val inside: BooleanArray, val matched: BooleanArray) {
        companion object {
            fun of(text: String): Brackets {
                // A difference array gets +1 right after each matched opener and -1 at its closer,
                // so the prefix sum marks only characters strictly between a pair, not the
                // brackets.
                val difference = IntArray(text.length + 1)
                val matched = BooleanArray(text.length)
                val stack = ArrayDeque<Int>()
                for (index in text.indices) {
                    val char = text[index]
                    val open = OPEN_BRACKETS.indexOf(char)
                    val close = CLOSE_BRACKETS.indexOf(char)
                    when {
                        // Brackets never pair across a line break.
                        char == '\n' || char == '\r' -> stack.clear()
                        open >= 0 -> stack.addLast(index)
                        close >= 0 -> {
                            val start = stack.lastOrNull()
                            // A closer pairs only with the innermost open bracket of the same
                            // kind; otherwise it is ignored and the stack is left alone, so "(]"
                            // matches nothing.
                            if (start != null && OPEN_BRACKETS.indexOf(text[start]) == close) {
                                stack.removeLast()
                                matched[start] = true
                                matched[index] = true
                                difference[start + 1]++
                                difference[index]--
                            }
                        }
                    }
                }
                // In "김치(매운, 순한)", '(' at 2 and ')' at 9 mark positions 3–8 as inside, including
                // the comma at 5.
                val inside = BooleanArray(text.length)
                var depth = 0
                for (index in inside.indices) {
                    depth += difference[index]
                    inside[index] = depth > 0
                }
                return Brackets(inside, matched)
            }
        }
    }
}
