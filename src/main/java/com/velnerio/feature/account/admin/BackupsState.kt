/*
 * Screen state for the backup list; loading starts true until the first fetch completes.
 */
package com.velnerio.feature.account.admin

import com.velnerio.core.ui.components.FlexFailure

data class BackupsState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val items: List<BackupItem> = emptyList(),
    val running: Boolean = false,
)
