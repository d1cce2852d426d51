package com.velnerio.feature.inventory.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.velnerio.core.common.NormRect
import java.time.LocalDate

/** 재고 기록 본체 — 날짜·합계·메모·이미지와 NormRect 영역 3칸. */
@Entity(tableName = "inventory_records", indices = [Index("date"), Index("createdAt")])
data class InventoryRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: LocalDate?,
    val totalAmount: Long?,
    val memo: String,

    val imagePath: String,

    val dateRegion: NormRect?,
    val amountRegion: NormRect?,
    val itemsRegion: NormRect?,

    val aiProvider: String?,
    val aiModel: String?,
    val rawAiJson: String?,
    val edited: Boolean,
    val needsReview: Set<String>,

    val createdAt: Long,
    val updatedAt: Long,

    // 품목 본문 텍스트, 없으면 null.
    val itemsText: String? = null,

    // 기록 종류 분류 이름, 기본값 "OTHER".
    @ColumnInfo(defaultValue = "OTHER") val category: String = "OTHER",
)
