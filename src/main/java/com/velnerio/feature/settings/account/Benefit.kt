package com.velnerio.feature.settings.account

/** One benefit row of the onboarding page. */
internal data class Benefit(val icon3d: Int, val title: String, val subtitle: String)
