package com.velnerio.feature.settings.general

import com.velnerio.core.common.ScanStorage
import java.io.File

/**
 * 앱 저장 구조를 실제로 훑어 [StorageReport] 를 만든다([File.walkTopDown] 기반).
 *
 *  - 스캔 루트 바로 아래 폴더마다 카테고리로, 최상위 파일은 [ROOT_KEY] 묶음으로 집계
 *  - 카테고리 = 경로의 첫 폴더 이름. 한글 라벨로 매핑
 *  - DB 폴더(databasesDir) 크기 별도 계산
 */
object StorageInspector {

    /** 재귀 스캔 단계 상한. */
    private const val MAX_DEPTH = 8

    /** [File] 속성은 모두 OS 호출이라 스캔 도중 던질 수 있다 — [Throwable] 을 직접 잡는다. */
    private fun File.safeList(): List<File>? = try { listFiles()?.toList() } catch (ignored: Throwable) { null }
    /**
     * Clamped so a failing or odd size never lowers a running total.
     */
    private fun File.safeLen(): Long = (try { length() } catch (ignored: Throwable) { 0L }).coerceAtLeast(0L)

    fun inspect(scansRoot: File, databasesDir: File?): StorageReport {
        var rootUsage = Usage()
        val buckets = mutableListOf<StorageCategory>()
        // An unreadable or missing root gives an empty list, so the report is all zeros rather
        // than an error.
        val entries = scansRoot.safeList().orEmpty()
        for (entry in entries) {
            when {
                entry.isDirectory -> {
                    // Folders with no files within MAX_DEPTH get no category. A folder holding
                    // only subfolders still counts their nested files.
                    folderUsage(entry).takeIf { it.count > 0 }?.let {
                        buckets += StorageCategory(entry.name, categoryLabel(entry.name), it.count, it.bytes, it.clean)
                    }
                }
                entry.isFile -> rootUsage += entry
            }
        }

        if (rootUsage.count > 0) {
            buckets += StorageCategory(
                ROOT_KEY, categoryLabel(ROOT_KEY), rootUsage.count, rootUsage.bytes, rootUsage.clean,
            )
        }
        // Largest first, with ties ordered by label, e.g. two 10-byte categories appear
        // alphabetically.
        buckets.sortWith(compareByDescending<StorageCategory> { it.bytes }.thenBy { it.label })

        // Totals are summed from the buckets, so they always match the category rows. Database
        // bytes are reported separately and are not part of scanBytes.
        return StorageReport(
            scanFiles = buckets.sumOf { it.files },
            scanBytes = buckets.sumOf { it.bytes },
            categories = buckets,
            databaseBytes = databasesDir?.let { folderUsage(it).bytes } ?: 0L,
            cleanFiles = buckets.sumOf { it.cleanFiles },
        )
    }

    /** 폴더 아래 파일을 [MAX_DEPTH] 단계까지 재귀 집계한다. 읽지 못하는 항목은 건너뛰고,
     *  스캔 도중 실패하면 그때까지 집계된 값을 돌려준다(스캔 1건 때문에 설정 화면의
     *  용량 표시가 통째로 실패하지 않도록). */
    private fun folderUsage(dir: File): Usage {
        // A missing directory, like a null databasesDir, counts as zero bytes.
        if (!dir.exists()) return Usage()
        var usage = Usage()
        try {
            dir.walkTopDown()
                .onFail { _, _ -> /* skip unreadable entries */ }
                .maxDepth(MAX_DEPTH)
                .filter { it.isFile }
                .forEach { usage += it }
        } catch (ignored: Throwable) {
            // 부분 결과라도 돌려준다.
        }
        return usage
    }

    /** 한 폴더(재귀) 집계 누적값 — 루트 묶음과 폴더 버킷이 같은 빌드 로직을 쓰도록
     *  [StorageCategory] 와 분리한다. */
    private data class Usage(
        val count: Int = 0,
        val clean: Int = 0,
        val bytes: Long = 0L,
    ) {
        /** 파일 1건을 누적한다(카운트+정제본 분류+용량). */
        operator fun plus(file: File): Usage = Usage(
            count = count + 1,
            clean = clean + if (ScanStorage.isCleanFile(file)) 1 else 0,
            bytes = bytes + file.safeLen(),
        )
    }

    /**
     * 스캔 루트 바로 아래 **최상위 파일** 전용 묶음의 가상 키. 실제 카테고리
     * 폴더명과 충돌하지 않도록 빈 문자열로 둔다. 라벨은 [categoryLabel] 이 기타로 매핑한다.
     */
    const val ROOT_KEY = ""

    /** 카테고리 키 → 설정 화면용 한글 라벨. 최상위 파일 묶음은 기타, 알 수 없는 키는 그대로 쓴다. */
    fun categoryLabel(key: String): String = when (key) {
        "contracts", "contract" -> "계약서 관리"
        "inventory" -> "재고 관리"
        ROOT_KEY -> "기타"
        else -> key
    }
}
