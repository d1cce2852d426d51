/*
 * Pulls whole numbers from the nearest array of an optional JSON object.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * details.nearest：数字数组；缺失或非数组时为空，非数字元素跳过。
 */
internal fun nearestOf(details: JsonObject?): List<Long> {
  val arr = details?.get("nearest") as? JsonArray ?: return emptyList()
  // Quoted digits also parse, while decimals, JSON null and nested values are dropped: [3, "4",
  // 2.5, null] gives [3, 4].
  return arr.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }
}
