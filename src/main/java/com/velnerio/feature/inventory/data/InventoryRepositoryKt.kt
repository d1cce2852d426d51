/*
 * Decides which scan image files are still referenced, and maps the inventory domain models to and
 * from their stored entity rows. Scan checks compare paths both as given and in absolute form. The
 * kept set also includes each scan's cleaned copy from ScanStorage. A stored record is read back
 * together with its item rows, ordered by position. Stock lines are keyed by category, name key
 * and unit. Categories are stored by enum name and read back through InventoryCategory.fromStored.
 */
package com.velnerio.feature.inventory.data

import com.velnerio.core.common.ScanStorage
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryRegions
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockLineId
import com.velnerio.feature.inventory.model.StockLink
import java.io.File

/**
 * 이미지 경로가 참조된 경로 어느 것과도(원래 문자열이나 절대 경로로) 일치하지 않으면 true 입니다.
 * 빈 경로는 false 입니다.
 */
internal fun isUnreferencedScan(imagePath: String, referencedPaths: Collection<String>): Boolean {
    // A blank path never counts as unreferenced, so it can never be picked as an orphan.
    if (imagePath.isBlank()) return false
    val absolute = File(imagePath).absolutePath
    // Comparing the absolute forms as well lets a relative path and its absolute form match when
    // they resolve to the same file.
    return referencedPaths.none { it == imagePath || File(it).absolutePath == absolute }
}

/** 참조된 경로마다 원본과 정리본 파일의 절대 경로를 모읍니다. */
internal fun keptScanPaths(referencedPaths: Collection<String>): Set<String> = referencedPaths
    .filter { it.isNotBlank() }
    .flatMap { path ->
        val file = File(path)
        // Both the original and its cleaned file are kept, so neither one is treated as orphaned
        // while a record still points at the original.
        listOf(file.absolutePath, ScanStorage.cleanFileOf(file).absolutePath)
    }
    .toSet()

internal fun RecordWithItems.toDomain() = InventoryRecord(
    id = record.id,
    date = record.date,
    totalAmount = record.totalAmount,
    itemsText = record.itemsText
        ?: ItemsText.format(items.sortedBy { it.position }.map { InventoryItem(it.name, it.quantity, it.unit) }),
    items = items.sortedBy { it.position }.map { InventoryItem(it.name, it.quantity, it.unit) },
    category = InventoryCategory.fromStored(record.category),
    memo = record.memo,
    imagePath = record.imagePath,
    regions = InventoryRegions(record.dateRegion, record.amountRegion, record.itemsRegion),
    aiProvider = record.aiProvider,
    aiModel = record.aiModel,
    rawAiJson = record.rawAiJson,
    edited = record.edited,
    createdAt = record.createdAt,
    updatedAt = record.updatedAt,
)

internal fun InventoryRecord.toEntity() = InventoryRecordEntity(
    id = id,
    date = date,
    totalAmount = totalAmount,
    memo = memo,
    imagePath = imagePath,
    dateRegion = regions.date,
    amountRegion = regions.amount,
    itemsRegion = regions.items,
    aiProvider = aiProvider,
    aiModel = aiModel,
    rawAiJson = rawAiJson,
    edited = edited,
    emptySet(),
    createdAt = createdAt,
    updatedAt = updatedAt,
    itemsText = itemsText,
    category = category.name,
)

internal fun InventoryItem.toEntity(recordId: Long, position: Int) = InventoryItemEntity(
    recordId = recordId,
    position = position,
    name = name,
    quantity = quantity,
    unit = if (quantity == null) unit.trim() else ItemsText.unitOrDefault(unit),
)

internal fun StockItemEntity.toDomain() = StockItem(
    id = id,
    category = InventoryCategory.fromStored(category),
    key = nameKey,
    name = name,
    quantity = quantity,
    unit = unit,
    lastInDate = lastInDate,
    updatedAt = updatedAt,
)

internal fun StockItem.toEntity() = StockItemEntity(
    id = id,
    category = category.name,
    nameKey = key,
    name = name,
    quantity = quantity,
    unit = unit,
    lastInDate = lastInDate,
    updatedAt = updatedAt,
)

internal fun StockLinkEntity.toDomain() = StockLink(
    recordId = recordId,
    rowId = rowId,
    line = StockLineId(InventoryCategory.fromStored(category), nameKey, unit),
    quantity = quantity,
)

internal fun StockLink.toEntity() = StockLinkEntity(
    recordId = recordId,
    rowId = rowId,
    category = line.category.name,
    nameKey = line.key,
    unit = line.unit,
    quantity = quantity,
)
