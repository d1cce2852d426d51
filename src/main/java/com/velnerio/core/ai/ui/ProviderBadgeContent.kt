/*
 * Pairs a provider badge's display text with its BadgeStatus state.
 */
package com.velnerio.core.ai.ui

data class ProviderBadgeContent(val text: String, val status: BadgeStatus)
