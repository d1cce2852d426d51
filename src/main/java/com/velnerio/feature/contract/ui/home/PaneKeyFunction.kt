/*
 * Singleton function object that turns a selection into paneKey's string.
 */
package com.velnerio.feature.contract.ui.home

private object PaneKeyFunction : (ContractSelection) -> String {
    override fun invoke(sel: ContractSelection) = paneKey(sel)
}
