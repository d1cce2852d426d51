package com.velnerio.feature.assistant.screen

/** Finds a node by its text, and the screen's main scrolling list. */
internal object ScreenSearch {

    /** The first node whose label is [query]; failing that, the first whose label contains it. */
    fun find(tree: ScreenTree, query: String): ScreenNode? {
        val wanted = ScreenText.normalize(query)
        if (wanted.isEmpty()) return null
        val labelled = tree.nodes.map { it to ScreenText.normalize(ScreenSnapshot.labelOf(it)) }
        return (labelled.firstOrNull { it.second == wanted } ?: labelled.firstOrNull { wanted in it.second })?.first
    }

    /** The visible vertically scrollable node with the largest visible area. */
    fun mainScrollable(tree: ScreenTree): ScreenNode? =
        tree.nodes.filter { it.vScroll != null && it.visible != null }.maxByOrNull { it.visible!!.area }
}
