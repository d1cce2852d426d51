/*
 * Declares a closed set of four expectation kinds, and only Prefix carries a value.
 */
package com.velnerio.app.eval

sealed interface ShowExpect {
    data object Any : ShowExpect
    data object Some : ShowExpect
    data object None : ShowExpect
    data class Prefix(val prefix: String) : ShowExpect
}
