package com.velnerio.feature.migration

/** One row of the compare table. [same] is true when the phone and server values are equal. */
data class CompareRow(val label: String, val phone: String, val server: String) {
    /**
     * Recomputed on each read, so it can't go stale; excluded from equals and hashCode.
     */
    val same get() = phone == server
}
