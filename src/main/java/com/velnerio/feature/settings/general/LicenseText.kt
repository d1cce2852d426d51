package com.velnerio.feature.settings.general

object LicenseText {
    /**
     * Short fallback license text.
     */
    const val FALLBACK =
        "Copyright (c) 2021, Alex Morgan (https://pretendard.example), " +
            "with Reserved Font Name 'Pretendard'.\n\n" +
            "This Font Software is licensed under the SIL Open Font License, Version 1.1. " +
            "The license is available with a FAQ at https://openfontlicense.org"

    /** A line that is only separator art (`-----`, `===`, `___`, `***`) — hard-wrap filler, not content. */
    private val SEPARATOR_LINE = Regex("^[-=_*\\s]{3,}$")

    /**
     * Reformats a hard-wrapped plain-text license into readable paragraphs.
     *
     * A blank line is a real paragraph break; a run of non-blank lines is one prose unit, rejoined into
     * a single line with spaces; a line of 3+ separator characters (`-`, `=`, `_`, `*`) is hard-wrap
     * filler and dropped. Each line is trimmed, and empty paragraphs are dropped.
     */
    fun reflow(raw: String): String {
        // CR LF and lone CR become LF first, so PARAGRAPH_BREAK and lines() see one line ending;
        // otherwise CR-only text would never split into paragraphs. Example: "a\n b\n\n---\n\nc"
        // yields "a b\n\nc", because the separator-only paragraph becomes empty and is dropped.
        return raw.replace("\r\n", "\n")
            .replace('\r', '\n')
            .split(PARAGRAPH_BREAK)
            .map { paragraph ->
                paragraph.lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !SEPARATOR_LINE.matches(it) }
                    .joinToString(" ")
            }
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
    }

    /** A paragraph break is a blank (possibly whitespace-only) line between two runs of lines. */
    private val PARAGRAPH_BREAK = Regex("\\n\\s*\\n")
}
