package com.velnerio.feature.me

import com.velnerio.core.server.model.MyAiStatus
import com.velnerio.core.ui.components.FlexFailure

/** Member tab state; the initial state is loading. */
data class MeTabState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val member: MyMember? = null,
    val noProfile: Boolean = false,
    val reviewPending: Boolean = false,
    val ai: MyAiStatus? = null,
)
