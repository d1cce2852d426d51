/*
 * Saves a provider's trimmed model id under its model key; a blank id becomes the catalog default.
 */
package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiProvider

private suspend fun AiServiceImpl.setModel(modelId: String, provider: AiProvider): Boolean {
    val id = modelId.trim().ifEmpty { ModelCatalog.defaultModel(provider) }
    return update { it[AccountStore.keys(provider).model] = id }
}
