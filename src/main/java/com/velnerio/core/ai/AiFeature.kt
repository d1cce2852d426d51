package com.velnerio.core.ai

/** Какой функции нужен AI; [headerValue] — её значение для заголовка запроса. */
enum class AiFeature(val headerValue: String) {
    /**
     * Header values are fixed strings, so renaming a constant leaves them unchanged.
     */
    INVENTORY_SCAN("inventory_scan"),
    CONTRACT_SCAN("contract_scan"),
    ASSISTANT("assistant");
}
