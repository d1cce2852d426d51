package com.velnerio.core.server.platform

import com.velnerio.core.server.ServerResult
import java.io.File

/**
 * 공통 다운로드 마무리: 성공 시 temp → [target] 으로 rename 하고 [ServerResult.Ok] 반환,
 * 실패 시 temp 삭제.
 */
internal fun finishDownload(
    sink: FileDownloadSink,
    result: ServerResult<Unit>,
    temp: File,
    target: File,
    client: FileMediaClient,
): ServerResult<File> {
    // Closed on both the error and success paths, before temp is deleted or renamed.
    sink.close()
    return when (result) {
        is ServerResult.Err -> {
            temp.delete()
            result
        }
        is ServerResult.Ok -> {
            // Old target is removed first. If the rename then fails, no target file remains.
            target.delete()
            if (!temp.renameTo(target)) {
                temp.delete()
                ServerResult.Err(client.localError("사진을 저장하지 못했어요. 휴대폰 저장 공간을 확인해 주세요."))
            } else {
                ServerResult.Ok(target)
            }
        }
    }
}
