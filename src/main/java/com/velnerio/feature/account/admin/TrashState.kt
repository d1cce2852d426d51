/*
 * Holds UI state for the trash screen: a loading flag, an optional failure, the inventory and
 * contract lists, and the id of the item currently being acted on.
 */
package com.velnerio.feature.account.admin

import com.velnerio.core.ui.components.FlexFailure

/**
 * By default, the state starts as loading with both lists empty.
 */
data class TrashState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val inventory: List<TrashInventory> = emptyList(),
    val contracts: List<TrashContract> = emptyList(),
    /** Id позиции, по которой сейчас идёт действие. */
    val busyId: String? = null,
)
