package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/**
 * Route object for the "Members" tab.
 */
@Serializable
data object ProMembersTabRoute
