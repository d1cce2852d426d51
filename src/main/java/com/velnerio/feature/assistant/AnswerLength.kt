/*
 * Trims assistant answers for speech. It splits text into sentences with a regex and tests them
 * against sentence and character limits. To shorten, it first drops later digit-free sentences,
 * then trailing sentences, then cuts at a comma and adds an ellipsis. Stripping list markers is a
 * separate step that turns numbered answers into one comma-separated run.
 */
package com.velnerio.feature.assistant

/**
 * Keeps a spoken answer short.
 */
object AnswerLength {

    /** How many sentences make a short answer. */
    const val MAX_SENTENCES = 2

    /** A hard ceiling in characters, even for a single runaway "sentence". */
    const val MAX_CHARS = 140

    /** The ceiling in characters once [shorten] has dropped what it can. */
    const val MAX_TOTAL_CHARS = 220

    /** The marker appended when text is cut. */
    const val MORE = "…"

    // A sentence ends at . ! ? … 。！？ optionally closed by a quote/paren, then whitespace.
    private val SENTENCE_BREAK =
        Regex("""(?<=[.!?…。！？][”’"')\]]?)\s+""")

    /**
     * Sentences matching this are never removed by the first shortening pass.
     */
    private val DIGIT = Regex("""\d""")

    // A numbered marker inside a run-on, right after a word character (not after
    // whitespace or punctuation), followed by a digit-free body.
    private val INLINE_MARKER =
        Regex("""(?<=[^\s.!?…,:;])\s+\d{1,2}[.)]\s+(?=[^\d\s])""")

    // A numbered marker at the start of the text or after whitespace, unless that
    // whitespace directly follows another `n.`/`n)` marker.
    private val LEADING_MARKER =
        Regex("""(^|(?<!\d[.)])\s)\d{1,2}[.)]\s+(?=[^\d\s])""")

    /**
     * Removes one- or two-digit numbered-list markers, at the start and inline in a
     * run-on, so "1. a 2. b" becomes "a, b". Only markers followed by a digit-free
     * body are removed.
     */
    fun stripListMarkers(text: String): String {
        // Inline markers go first, so "Steps: 1. Open 2. Save" becomes "Steps: 1. Open, Save"; the
        // leading pass then gives "Steps: Open, Save".
        var out = INLINE_MARKER.replace(text, ", ")
        out = LEADING_MARKER.replace(out, "$1")
        // Replacing with $1 keeps the whitespace before a removed marker, which can leave double
        // spaces that this collapses.
        return out.replace(Regex(""" {2,}"""), " ").trim()
    }

    /** Splits [text] into sentences. */
    fun sentences(text: String): List<String> =
        text.trim().split(SENTENCE_BREAK).map { it.trim() }.filter { it.isNotEmpty() }

    /** Whether [text] already reads as a short answer. */
    fun isShort(
        text: String,
        maxSentences: Int = MAX_SENTENCES,
        maxChars: Int = MAX_CHARS,
    ): Boolean {
        val trimmed = text.trim()
        return trimmed.length <= maxChars && sentences(trimmed).size <= maxSentences
    }

    /**
     * Shortens [text] for speaking: drops later sentences without digits until the
     * text is short; if it still exceeds [MAX_TOTAL_CHARS], drops trailing sentences
     * and cuts at a comma, ending with [MORE].
     */
    fun shorten(text: String): String {
        val trimmed = text.trim()
        if (isShort(trimmed)) return trimmed

        val parts = sentences(trimmed).toMutableList()
        if (parts.isEmpty()) return trimmed

        // Drop the last sentence without digits, never the first, until the text is short.
        while (parts.size > 1 && !isShort(parts.joinToString(" "))) {
            // Picks the last digit-free sentence after the first; if every later one has a digit,
            // the loop stops while still long. For example, sentences of 50, 60 (no digit) and 40
            // chars (with digit) make 152 chars, so the 60-char one goes, leaving two sentences of
            // 91 chars.
            val removable = parts.indices.drop(1).lastOrNull { !parts[it].contains(DIGIT) } ?: break
            parts.removeAt(removable)
        }
        val dropped = parts.joinToString(" ")
        if (dropped.length <= MAX_TOTAL_CHARS) return dropped

        // Still too long: drop trailing sentences, leaving room for the ellipsis.
        while (parts.size > 1 && parts.joinToString(" ").length > MAX_TOTAL_CHARS - 1) {
            // Removes from the end regardless of digits, always keeping the first sentence.
            parts.removeAt(parts.lastIndex)
        }
        var listClipped = parts.joinToString(" ")
        if (listClipped.length > MAX_TOTAL_CHARS - 1) {
            // Searches backward from index 219 for a comma break; a lone sentence with none there
            // is returned over the limit and without an ellipsis.
            val stop = listClipped.lastIndexOf(", ", MAX_TOTAL_CHARS - 1)
            if (stop <= 0) return listClipped
            listClipped = listClipped.substring(0, stop)
        }
        // Trailing periods, spaces and commas are trimmed so the ellipsis never follows
        // punctuation.
        return listClipped.trimEnd('.', ' ', ',') + MORE
    }
}
