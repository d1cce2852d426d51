/*
 * Converts inventory data to and from kotlinx JSON for the server. Regions travel as [left, top,
 * width, height] number arrays, item text is split into WireLine entries with fresh ids, and PATCH
 * bodies are built from the edited fields. Lines passed to patchBody keep their lineIds, so lines
 * from linesOf can be sent back unchanged.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.core.common.NormRect
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRegions
import com.velnerio.feature.inventory.model.StockText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** 인벤토리 와이어 매핑. */
internal object InventoryWireMapping {
  fun regionsToWire(regions: InventoryRegions): JsonObject? {
    val obj = buildMap<String, JsonElement> {
      listOf("date" to regions.date, "amount" to regions.amount, "items" to regions.items).forEach { (key, r) ->
        r?.let { put(key, buildJsonArray { add(r.left); add(r.top); add(r.width); add(r.height) }) }
      }
    }
    // If all three regions are null, the map stays empty and null is returned instead of an empty
    // object.
    return obj.takeIf { it.isNotEmpty() }?.let { JsonObject(it) }
  }

  fun regionsFromWire(json: JsonObject?): InventoryRegions {
    if (json == null) return InventoryRegions()
    fun rect(key: String): NormRect? {
      val arr = json[key] as? JsonArray ?: return null
      // Non-numeric entries are dropped before the size check, so a string among four values
      // leaves three and that key reads as null.
      val n = arr.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.toFloat() }
      if (n.size != 4) return null
      // Width and height are added to become the far edges: [0.1, 0.2, 0.3, 0.4] gives
      // NormRect(0.1, 0.2, 0.4, 0.6).
      return NormRect(n[0], n[1], n[0] + n[2], n[1] + n[3])
    }
    return InventoryRegions(rect("date"), rect("amount"), rect("items"))
  }

  /** 분류에 따라 품목 텍스트를 라인으로 나누고 각 라인에 새 lineId 를 붙인다. */
  fun linesOf(category: InventoryCategory, itemsText: String?, newLineId: () -> String): List<WireLine> =
    StockText.lines(category, itemsText).map { WireLine(newLineId(), it.name, it.quantity, it.unit) }

  /** PATCH 본문 — needsReview 는 항상 빈 배열, lines 의 lineId 보존. */
  fun patchBody(
    version: Long,
    date: String?,
    category: String,
    totalAmount: Long?,
    memo: String,
    itemsText: String?,
    lines: List<WireLine>,
    edited: Boolean,
  ): JsonObject = buildJsonObject {
    put("version", version)
    // A null date, totalAmount or itemsText is sent as an explicit JSON null, so each key is
    // always present.
    put("date", date?.let(::JsonPrimitive) ?: JsonNull)
    put("category", category)
    put("totalAmount", totalAmount?.let(::JsonPrimitive) ?: JsonNull)
    put("memo", memo)
    // itemsText(텍스트 편집) + lines(lineId 보존) 동시 전송.
    put("itemsText", itemsText?.let(::JsonPrimitive) ?: JsonNull)
    put("lines", buildJsonArray {
      lines.forEach {
        add(buildJsonObject {
          put("lineId", it.lineId); put("name", it.name); put("qty", it.qty); put("unit", it.unit)
        })
      }
    })
    put("edited", edited)
    put("needsReview", JsonArray(emptyList()))
  }

  /**
   * JsonNull is itself a JsonPrimitive whose content is "null", so it is excluded here to avoid
   * returning that text.
   */
  internal fun JsonElement.stringOrNull(): String? =
    if (this is JsonPrimitive && this !is JsonNull) content else null
}
