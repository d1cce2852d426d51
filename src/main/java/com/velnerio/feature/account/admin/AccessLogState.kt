package com.velnerio.feature.account.admin

import com.velnerio.core.ui.components.FlexFailure

/** The access-log view's render state. */
data class AccessLogState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val items: List<AccessLogItem> = emptyList(),
    /** Whether the server signalled an older page (advance the cursor). */
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
)
