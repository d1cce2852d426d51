/*
 * Serializable pair of a count and an amount, both defaulting to zero.
 */
package com.velnerio.core.server

import kotlinx.serialization.Serializable

/** Счётчик + сумма. */
@Serializable
data class CountAmount(val count: Long = 0, val amount: Long = 0) {
    /**
     * Adds field by field; Long sums wrap on overflow.
     */
    operator fun plus(other: CountAmount) =
        CountAmount(count + other.count, amount + other.amount)
}
