package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

/** GET /admin/backups */
@Serializable
data class BackupItems(val items: List<BackupItem> = emptyList())
