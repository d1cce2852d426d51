/*
 * Chooses a SavedTarget from a HomeTab: Members gives Member, Contracts gives Contract.
 */
package com.velnerio.feature.contract.ui.home

enum class SavedTarget {
    Contract,
    Member,
    ;

    companion object {
        fun of(mode: HomeTab): SavedTarget =
            if (mode == HomeTab.Members) Member else Contract
    }
}
