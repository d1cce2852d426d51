package com.velnerio.feature.account.admin

import com.velnerio.core.ui.time.SeoulTime
import java.util.Locale

object BackupsText {
    // 키에 yyyy/mm/dd 패턴이 있으면 우선 쓰고, 없으면 uploadedAt을
    // 서울 날짜로 환산해서 폴백한다. 둘 다 없으면 키의 마지막 경로 조각을 쓴다.
    fun title(item: BackupItem): String {
        val m = Regex("(\\d{4})/(\\d{2})/(\\d{2})").find(item.key)
        if (m != null) {
            val (y, mo, d) = m.destructured
            // toInt drops leading zeros, so a month of "03" is shown as 3.
            return "${y}년 ${mo.toInt()}월 ${d.toInt()}일"
        }
        if (item.uploadedAt > 0) return SeoulTime.dayLabel(SeoulTime.date(item.uploadedAt))
        return item.key.substringAfterLast('/')
    }

    // 1MB 이상은 소수 한 자리 MB, 1KB 이상은 KB, 그 밖은 바이트로 표시한다.
    fun size(bytes: Long): String = when {
        // Locale.ROOT keeps the decimal point a dot, so 1572864 bytes shows as 1.5MB.
        bytes >= 1024L * 1024L -> "%.1fMB".format(Locale.ROOT, bytes / (1024.0 * 1024.0))
        // Integer division truncates, so 1536 bytes shows as 1KB.
        bytes >= 1024L -> "${bytes / 1024L}KB"
        else -> "${bytes}B"
    }
}
