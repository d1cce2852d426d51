package com.velnerio.feature.contract

import android.content.Context
import com.velnerio.core.ai.AiService
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.server.ServerClient
import com.velnerio.feature.contract.data.ContractStore

/**
 * Thin holder for the shared app dependencies (AiService, ServerClient,
 * repository, scanner storage) used by the contract feature.
 */
class ContractDeps(
    val appContext: Context,
    val ai: AiService,
    val storage: ScanStorage,
    repositoryProvider: () -> ContractStore,
    val server: ServerClient? = null,
) {
    // Created on first access from the supplied provider.
    val repository: ContractStore by lazy(repositoryProvider)
}
