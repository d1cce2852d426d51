/*
 * Orders pairs by their Long first element, largest first, so (5, a) comes before (2, b).
 */
package com.velnerio.core.ai.internal

internal class PairFirstDescending<T> : Comparator<Pair<Long, T>> {
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int = b.first.compareTo(a.first)
}
