package com.velnerio.feature.inventory.ui.scan

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

// 실행 중이던 스캔 작업을 취소하고 끝날 때까지 기다린 뒤, 스캔 이미지를 정리한다.
internal suspend fun discardScans(jobs: List<Job>, paths: List<String>, model: InventoryScanViewModel) {
    // Each job is cancelled and finished before any of its images are deleted.
    jobs.forEach { it.cancelAndJoin() }
    // Each path is deleted once, and a failed delete doesn't stop the rest.
    paths.distinct().forEach { runCatching { model.repository.discardScan(it) } }
}
