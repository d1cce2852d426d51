package com.velnerio.core.export

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Builds the suggested save-file name shared by every export action. */
object ExportFileNames {

    /**
     * Counts UTF-16 chars, not code points or bytes.
     */
    private const val MAX_BASE_LENGTH = 100

    /**
     * Finishes a caller-supplied base name: trims whitespace, strips one trailing same-format
     * extension (case-insensitive so "보고서.PDF" collapses too), replaces characters unsafe in
     * filenames, normalizes repeated spaces, caps the base length, and appends the canonical
     * extension. Blank input falls back to a timestamped default.
     */
    fun build(raw: String, format: ExportFormat, now: LocalDateTime = LocalDateTime.now()): String {
        val suffix = ".${format.extension}"
        var base = raw.trim()

        // Only the export's own format suffix collapses; other extensions (savings.final) are
        // treated as title content, and names without the suffix simply get it appended.
        if (base.endsWith(suffix, ignoreCase = true)) {
            // Strips one suffix only. "보고서.PDF" gives "보고서", and "a.pdf.pdf" keeps "a.pdf" as its
            // base.
            base = base.dropLast(suffix.length)
        }

        // Replace every char unsafe in filenames (same-length replacement, so surrogate pairs
        // pass through intact). Control characters become spaces.
        base = buildString(base.length) {
            base.forEach { char ->
                append(
                    when {
                        char in ILLEGAL -> '_'
                        char.code < 0x20 || char.code == 0x7F -> ' '
                        else -> char
                    },
                )
            }
        }
        // Collapse runs of whitespace, trim edges, and drop leading and trailing dots.
        base = base.replace(Regex("\\s+"), " ").trim().trim('.').trim()
        // Cap the base length in chars without splitting a surrogate pair.
        if (base.length > MAX_BASE_LENGTH) {
            // If char 99 is a high surrogate, cutting at 100 would split its pair, so the cut
            // moves back to 99.
            val end = if (Character.isHighSurrogate(base[MAX_BASE_LENGTH - 1])) MAX_BASE_LENGTH - 1 else MAX_BASE_LENGTH
            // The cut can end on a space, so the base is trimmed again.
            base = base.substring(0, end).trim()
        }

        // The base can be empty even for non-blank input, such as "...", " .pdf " or only control
        // characters.
        if (base.isEmpty()) {
            base = "FLEX_HELPER_${now.format(stampFormat)}"
        }
        return base + suffix
    }

    /** Characters rejected by common filesystems and storage providers. */
    private const val ILLEGAL = "\\/:*?\"<>|"

    /**
     * Minute resolution, so blank-named exports within the same minute get the same suggestion.
     */
    private val stampFormat = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")
}
