package com.velnerio.feature.contract.data

import com.velnerio.core.common.ScanStorage
import java.io.File

/**
 * 고아(orphan) 스캔 파일 판정 순수 로직(테스트 가능, Android 비의존).
 * 어디서도 참조하지 않는 스캔 산출물을 "그레이스 기간 경과"한 것만 고른다.
 * 원본과 보정본은 한 쌍 — 한쪽만 참조되면 다른 쪽도 참조로 보호(연쇄 보호).
 */
object OrphanScans {

    /** 파일 식별 최소 정보 — 디스크 접근 없이 후보 선정을 검증하기 위함. */
    data class ScanFile(val path: String, val lastModified: Long)

    /**
     * @param files      스캔 파일 후보(원본·보정본) 메타
     * @param referenced 참조 중인 경로 문자열 집합
     * @param cutoff     이 시각보다 "이전"에 수정된 파일만 삭제 대상([cutoff, ...]는 보존)
     */
    fun select(files: List<ScanFile>, referenced: Set<String>, cutoff: Long): List<String> {
        // 참조 판별은 "원본 경로"로 정규화해 비교한다.
        //   - 보정본({uuid}_clean.jpg)은 "원본에서 생성된" 파생 자산이므로, 원본이 참조되면
        //     자동 보호돼야 한다. 그래서 referenced 의 clean 버전도 보호 집합에 병합하고,
        //     후보 파일 자신도 사용 경로(cleanFileOf)와 원본 경로를 모두 보호 검사한다.
        val referencedKeys = referenced + referenced.map { ScanStorage.cleanFileOf(File(it)).absolutePath }
        /**
         * Keys are absolute paths so they compare with the cleanFileOf(...).absolutePath values
         * used below.
         */
        val allByPath = files.associateBy { File(it.path).absolutePath }
        val originals = allByPath.filterKeys { !ScanStorage.isCleanFile(File(it)) }

        val toDelete = LinkedHashSet<String>()

        // 1) 참조되지 않은 고아 원본 + 그에 대응하는 보정본 동반 삭제.
        for ((path, f) in originals) {
            if (path in referencedKeys || ScanStorage.cleanFileOf(File(path)).absolutePath in referencedKeys) continue
            // Strict less-than: a file modified exactly at cutoff is kept.
            if (f.lastModified < cutoff) {
                toDelete += path
                val clean = ScanStorage.cleanFileOf(File(path)).absolutePath
                // A clean file goes with its original only if it exists among the candidates and
                // is not itself referenced.
                if (clean in allByPath && clean !in referencedKeys) toDelete += clean
            }
            // cutoff 이후면 보존.
        }

        // 2) 원본이 후보에 없는 보정본도 그레이스 경과 시 삭제.
        for ((path, f) in allByPath) {
            if (!ScanStorage.isCleanFile(File(path))) continue
            if (path in referencedKeys || path in toDelete) continue
            // 짝 원본이 후보에 있으면 1)에서 판정하므로 건너뛴다.
            val hasOriginal = originals.keys.any { ScanStorage.cleanFileOf(File(it)).absolutePath == path }
            if (!hasOriginal && f.lastModified < cutoff) toDelete += path
        }

        /**
         * Order: orphan originals with their clean files first, then stray clean files.
         */
        return toDelete.toList()
    }
}
