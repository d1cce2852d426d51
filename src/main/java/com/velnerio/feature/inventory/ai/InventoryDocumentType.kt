/*
 * Holds one lowercase string code per document kind, as compile-time constants.
 */
package com.velnerio.feature.inventory.ai

/** 스캔 서류 종류. */
object InventoryDocumentType {
    const val SCREEN = "screen"
    const val PAPER = "paper"
    const val OTHER = "other"
}
