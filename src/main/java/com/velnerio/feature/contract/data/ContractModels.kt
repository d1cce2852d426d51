package com.velnerio.feature.contract.data

import java.util.Locale

/**
 * Finds the option matching [raw]: first by exact label or name, then by exact alias,
 * then by a label the input starts with, and finally by the longest alias contained in the input.
 */
internal fun <T> matchOption(
  raw: String?,
  options: List<T>,
  name: (T) -> String,
  label: (T) -> String,
  aliases: (T) -> List<String>,
): T? {
  if (raw.isNullOrBlank()) return null
  val needle = normalizeOptionText(raw)
  if (needle.isEmpty()) return null
  val byLabel = options.firstOrNull { normalizeOptionText(label(it)) == needle || name(it).lowercase() == needle }
  if (byLabel != null) return byLabel
  val byAlias = options.firstOrNull { option -> aliases(option).any { normalizeOptionText(it) == needle } }
  if (byAlias != null) return byAlias
  val byLabelPrefix = options.firstOrNull { needle.startsWith(normalizeOptionText(label(it))) }
  if (byLabelPrefix != null) return byLabelPrefix
  // Longest aliases are tried first, so a longer alias wins over a shorter one it contains.
  // One-character aliases are skipped.
  return options
    .flatMap { option -> aliases(option).map { option to normalizeOptionText(it) } }
    .filter { it.second.length >= 2 }
    .sortedByDescending { it.second.length }
    .firstOrNull { (_, alias) -> needle.contains(alias) }
    ?.first
}

/**
 * For example, "Card-Pay 1" becomes "cardpay1".
 */
private fun normalizeOptionText(value: String): String = value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

internal fun <T : Enum<T>> decodeSet(stored: String?, find: (String) -> T?): Set<T> {
  if (stored.isNullOrBlank()) return emptySet()
  // Unknown tokens are dropped and duplicates collapse into one entry.
  return stored.split(',').mapNotNull { find(it.trim()) }.sortedBy { it.ordinal }.toMutableSet()
}

/**
 * Names are sorted by ordinal, so equal sets always encode to the same comma-separated string.
 */
fun Set<Enum<*>>.encodeEnumSet(): String = sortedBy { it.ordinal }.joinToString(",") { it.name }
