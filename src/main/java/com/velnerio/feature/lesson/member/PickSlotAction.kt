/*
 * A slot callback that passes each slot it receives to the view model's pick.
 */
package com.velnerio.feature.lesson.member

import com.velnerio.feature.lesson.Slot

class PickSlotAction(
    private val viewModel: BookingTabViewModel,
) : (Slot) -> Unit {
    override fun invoke(slot: Slot) {
        viewModel.pick(slot)
    }
}
