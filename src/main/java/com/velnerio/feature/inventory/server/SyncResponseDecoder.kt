package com.velnerio.feature.inventory.server

import com.velnerio.core.server.serverClientJson

/**
 * 応答(JSON)を SyncResponse にデコード(serverClientJson)。
 */
internal val SyncResponseDecoder: (String) -> SyncResponse = { text ->
    serverClientJson.decodeFromString<SyncResponse>(text)
}
