package com.velnerio.feature.grip.ui

/**
 * From split, because is null, never empty; headline is empty only for blank reasons.
 */
data class ReasonParts(
    /** The main portion of the reason. */
    val headline: String,
    /** The causal clause, or null for single-clause reasons. */
    val because: String?,
)
