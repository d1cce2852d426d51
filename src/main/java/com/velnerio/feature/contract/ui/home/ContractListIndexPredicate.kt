/*
 * Tests whether a value lies strictly after a fixed index.
 */
package com.velnerio.feature.contract.ui.home

internal class ContractListIndexPredicate(private val idx: Int) : (Int) -> Boolean {
    override fun invoke(value: Int): Boolean = value > idx
}
