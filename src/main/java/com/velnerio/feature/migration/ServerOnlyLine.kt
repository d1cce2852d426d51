package com.velnerio.feature.migration

/**
 * A server-only item prepared for display: its label and its formatted quantity.
 */
data class ServerOnlyLine(val label: String, val quantity: String)
