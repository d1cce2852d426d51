/*
 * Defines the Room row stored in the contracts table for one contract, holding the contract fields
 * next to the image path, AI provider and model, raw AI JSON and creation and update timestamps.
 * Multi-value fields are each kept as one string, and needsCheck uses the comma-joined keys
 * written by ContractField.encode and read back by decode.
 */
package com.velnerio.feature.contract.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexes on phone and contract_date serve lookups by those columns. An id of 0 lets Room assign
 * the key on insert, and both newer columns get an SQL default of empty string.
 */
@Entity(tableName = "contracts", indices = [Index("phone"), Index("contract_date")])
data class ContractEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String,
    @ColumnInfo(name = "join_routes") val joinRoutes: String,
    @ColumnInfo(name = "join_route_other") val joinRouteOther: String?,
    @ColumnInfo(name = "payment_methods") val paymentMethods: String,
    val notes: String,
    val amount: Long?,
    @ColumnInfo(name = "contract_date") val contractDate: String?,
    @ColumnInfo(name = "image_path") val imagePath: String?,
    @ColumnInfo(name = "ai_provider") val aiProvider: String?,
    @ColumnInfo(name = "ai_model") val aiModel: String?,
    @ColumnInfo(name = "raw_ai_json") val rawAiJson: String?,
    val edited: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    /** `ContractField` 키를 콤마로 이은 '확인 필요한 필드'. */
    @ColumnInfo(name = "needs_check", defaultValue = "''") val needsCheck: String = "",
    @ColumnInfo(name = "payment_amounts", defaultValue = "''") val paymentAmounts: String = "",
)
