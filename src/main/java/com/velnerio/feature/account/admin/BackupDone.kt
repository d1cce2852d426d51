package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

/** POST /admin/backups: the size of the backup just made. */
@Serializable
data class BackupDone(val size: Long = 0)
