package com.velnerio.feature.inventory.model

import java.text.Normalizer

object StockNames {
    /** Numbers (with trailing unit letters) and runs of other non-space characters. */
    private val TOKEN = Regex("""\d+(?:[.,]\d+)?[a-zℓ]*|[^\s\d]+""")

    /**
     * NFKC folds width variants before lowercasing, so "Milk 1.5L" gives {milk, 1.5l}.
     */
    fun tokens(name: String): Set<String> =
        TOKEN.findAll(Normalizer.normalize(name, Normalizer.Form.NFKC).lowercase())
            .map { it.value }
            .toSet()

    private fun sizes(tokens: Set<String>): Set<String> =
        tokens.filter { it.first().isDigit() }.toSet()

    /**
     * The name of an existing row in [category] that [name] refers to, or null.
     *
     * A row matches when its numeric (size) tokens equal those of [name] and
     * one token set contains the other. Returns null when [name]'s key already
     * exists in [category], when [name] has no tokens, or when the matches do
     * not share exactly one key.
     */
    fun match(name: String, category: InventoryCategory, rows: List<StockItem>): String? {
        val key = StockText.key(name)
        val pool = rows.filter { it.category == category }
        // A name whose key already exists in the category needs no matching.
        if (pool.isEmpty() || pool.any { it.key == key }) return null
        val tokens = tokens(name)
        if (tokens.isEmpty()) return null
        val candidates = pool.filter { row ->
            val theirs = StockNames.tokens(row.name)
            // Equal size sets keep "500ml" from matching "1l" even when the words agree.
            sizes(theirs) == sizes(tokens) &&
                (theirs.containsAll(tokens) || tokens.containsAll(theirs))
        }
        // Several rows can share a key; any of them supplies the name, and two distinct keys give
        // null.
        return candidates.map { it.key }.distinct().singleOrNull()
            ?.let { normal -> candidates.first { it.key == normal }.name }
    }

    /**
     * The single category whose rows already hold [name]'s key, else the
     * single category in which [match] finds a name; null otherwise.
     */
    fun categoryOf(name: String, rows: List<StockItem>): InventoryCategory? {
        val key = StockText.key(name)
        InventoryCategory.entries
            .filter { category -> rows.any { it.category == category && it.key == key } }
            .singleOrNull()?.let { return it }
        return InventoryCategory.entries
            .filter { match(name, it, rows) != null }
            .singleOrNull()
    }
}
