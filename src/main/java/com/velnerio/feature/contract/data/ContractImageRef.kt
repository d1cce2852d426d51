/*
 * Pairs a row id with its non-null path from the image_path column.
 */
package com.velnerio.feature.contract.data

import androidx.room.ColumnInfo

data class ContractImageRef(
    val id: Long,
    @ColumnInfo(name = "image_path") val imagePath: String,
)
