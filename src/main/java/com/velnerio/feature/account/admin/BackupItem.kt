package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

/** One backup file on the server: its storage key, size in bytes and upload time (epoch ms). */
@Serializable
data class BackupItem(
    val key: String,
    val size: Long = 0,
    val uploadedAt: Long = 0,
)
