package com.velnerio.core.server

/** Назначение медиа-файла: к чему привязан на сервере. */
object MediaPurpose {
    /**
     * Stored in MediaInfo.purpose; its default "" matches none of these.
     */
    const val CHAT = "chat"                    // вложение чата
    const val PROGRESS = "progress"            // фото прогресса
    const val CONTRACT_SCAN = "contract_scan"  // скан договора
    const val INVENTORY_SCAN = "inventory_scan" // скан инвентаря
}
