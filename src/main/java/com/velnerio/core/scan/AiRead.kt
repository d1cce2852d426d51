package com.velnerio.core.scan

/**
 * 스캔본이 AI(또는 서버)로 판독됐는지 판정하고, 저장할 aiModel 값을 고른다.
 */
object AiRead {
    /** aiModel 에 기록하는 "서버가 판독했다" 마커. */
    const val SERVER_MODEL = "server"

    /**
     * 이 스캔본이 AI 판독으로 분류되는지. 다음 중 하나라도 해당하면 true.
     * - [serverSays] true: 서버가 판독했다고 알려 왔다.
     * - [aiModel] 이 비어 있지 않다.
     * - [rawAiJson] 이 비어 있지 않다.
     * - [hasRegions] true: 온디바이스 OCR 결과(라인 좌표)가 있다.
     */
    fun readByAi(aiModel: String?, rawAiJson: String?, hasRegions: Boolean = false, serverSays: Boolean? = null): Boolean =
        serverSays == true || !aiModel.isNullOrBlank() || !rawAiJson.isNullOrBlank() || hasRegions

    /**
     * 저장할 aiModel.
     * - [fromServer] 가 비어 있지 않으면 그 값.
     * - 아니면 비어 있지 않은 [existing] 을 보존한다.
     * - 둘 다 없을 때 [serverSays] true 면 [SERVER_MODEL] 마커, 아니면 null.
     */
    fun keptModel(fromServer: String?, existing: String?, serverSays: Boolean? = null): String? =
        fromServer?.takeIf { it.isNotBlank() }
            ?: existing?.takeIf { it.isNotBlank() }
            ?: if (serverSays == true) SERVER_MODEL else null
}
