package com.velnerio.app.home

import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.WindowWidthClass
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.HomeRecentItem
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

internal object HomeLogic {

    /** 기준 시간대. */
    val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")

    /**
     * The time is converted in the Seoul zone whatever the device zone is.
     */
    fun seoulDateTime(millis: Long): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), SEOUL)

    fun greeting(time: LocalTime): String = when {
        // Hours 22 through 4 fall to the else branch, so every hour 0–23 gets a greeting.
        time.hour in 5..10 -> "좋은 아침이에요"
        time.hour in 11..16 -> "오늘도 좋은 하루예요"
        time.hour in 17..21 -> "오늘 하루도 수고 많으셨어요"
        else -> "늦은 시간까지 수고 많으세요"
    }

    fun dateCaption(date: LocalDate): String =
        "${KoreanFormat.monthDay(date)} ${KoreanFormat.dayOfWeek(date.dayOfWeek)}요일"

    /** AI 연결 행은 계정 상태를 다 읽었고 로그인된 계정이 하나도 없을 때만 보인다. */
    fun showAiConnectRow(state: AiAccountState): Boolean = state.loaded && !state.anyLoggedIn

    /** 빠른 작업 칩 목적지 — 따로 없으면 기능의 시작 경로. */
    fun quickActionRoute(feature: FeatureEntry): Any = feature.quickActionRoute ?: feature.startRoute

    /** 빠른 작업 카드를 두 열로 그릴지 — 펼쳐진 창에서만. */
    fun twoColumns(widthClass: WindowWidthClass): Boolean = widthClass.isExpanded

    /**
     * "라벨 값 · 라벨 값 · …" 한 줄 요약을 라벨과 값으로 뜯는다. 세그먼트의 첫 숫자부터가 값이고,
     * 숫자가 없는 세그먼트는 값 없는 라벨이 된다.
     */
    fun parseSummary(summary: String): List<SummarySegment> =
        summary.split(SEGMENT_SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }.map { segment ->
            val start = segment.indexOfFirst { it.isDigit() }
            // A segment with no digit becomes a label with no value.
            if (start < 0) {
                SummarySegment(segment, null)
            } else {
                // Example: "이번 달 12건" splits at index 5 into label "이번 달" and value "12건". isDigit
                // also accepts non-ASCII digits.
                val label = segment.substring(startIndex = 0, endIndex = start).trim()
                val value = segment.substring(startIndex = start).trim()
                SummarySegment(label, value)
            }
        }

    /**
     * The split keeps spaces beside the dot, so segments are trimmed after splitting.
     */
    private const val SEGMENT_SEPARATOR = "·"
    private const val THIS_MONTH = "이번 달"

    /**
     * 도구별 요약에서 '이번 달' 헤드라인을 뽑는다. 값 있는 세그먼트가 하나도 없으면 요약 전체를
     * 캡션으로 두고, 값은 있지만 '이번 달' 세그먼트가 없는 도구는 뺀다. 요약이 비었으면 역시 뺀다.
     */
    fun monthlyHighlights(
        featureIds: List<String>,
        summaries: Map<String, String?>,
    ): List<MonthlyHighlight> = featureIds.mapNotNull { id ->
        val summary = summaries[id]?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val segments = parseSummary(summary)
        // 값 있는 세그먼트가 없으면 요약을 통째로 캡션으로 쓴다.
        if (segments.none { it.value != null }) {
            // Every segment is label-only here, so the highlight carries no value.
            MonthlyHighlight(id, null, summary)
        } else {
            // A label-only "이번 달" segment does not count. Only one with a value is picked.
            val monthIndex = segments.indexOfFirst { it.value != null && THIS_MONTH in it.label }
                .takeIf { index -> index >= 0 }
                ?: return@mapNotNull null
            val month = segments[monthIndex]
            // '이번 달'을 뺀 나머지 라벨이 있으면 값 앞에 붙인다.
            val label = month.label.replace(THIS_MONTH, "").trim()
            // Example: label "이번 달 방문" and value "3회" give "방문 3회".
            val value = if (label.isEmpty()) month.value.orEmpty() else "$label ${month.value}"
            MonthlyHighlight(
                id,
                value = value,
                // 남은 세그먼트가 있을 때만 채운다.
                caption = segments.filterIndexed { index, _ -> index != monthIndex }
                    .joinToString(" $SEGMENT_SEPARATOR ") { it.text }
                    .takeIf { it.isNotEmpty() },
            )
        }
    }

    /** '이번 달' 행 꼬리 — 값과 캡션을 잇는다. 둘 다 없으면 null. */
    fun monthRowTrailing(highlight: MonthlyHighlight): String? =
        listOfNotNull(highlight.value, highlight.caption)
            .joinToString(" $SEGMENT_SEPARATOR ").takeIf { it.isNotEmpty() }

    /** 도구 카드 꼬리 값 — 요약에서 값이 있는 첫 세그먼트. */
    fun toolTrailing(summary: String?): String? {
        // A null summary gives null. A blank one gives no segments and so also null.
        val segments = parseSummary(summary ?: return null)
        return segments.firstOrNull { it.value != null }?.text
    }

    /**
     * 도구별 목록을 합쳐 최근 기록 한 목록으로 — 같은 key는 처음 것만 남기고, 날짜 내림차순으로
     * [limit]개까지.
     */
    fun mergeRecent(
        perFeature: List<List<HomeRecentItem>>,
        limit: Int = RECENT_LIMIT,
    ): List<HomeRecentItem> =
        perFeature.flatten().distinctBy { it.key }.sortedByDescending { it.date }.take(limit.coerceAtLeast(0))

    /** 최근 기록 기본 표시 개수. */
    const val RECENT_LIMIT: Int = 5

    /**
     * 최근 기록 부제 = "<날짜 라벨> · <보조 정보>".
     *
     * 제목에 이미 월·일이 들어 있으면 날짜 라벨은 뺀다.
     */
    fun recentSubtitle(item: HomeRecentItem, today: LocalDate): String? {
        // This matches the month-day text anywhere in the title, not just at the start.
        val dateIsRedundant = item.title.contains(KoreanFormat.monthDay(item.date))
        return listOfNotNull(
            if (dateIsRedundant) null else recentDateLabel(item.date, today),
            item.subtitle?.takeIf { it.isNotBlank() },
        ).joinToString(" · ").takeIf { it.isNotEmpty() }
    }

    /** 최근 기록 시점을 부르는 이름 — 오늘, 어제, 그 밖에는 월·일. */
    fun recentDateLabel(date: LocalDate, today: LocalDate): String = when {
        date == today -> "오늘"
        // Future dates and older dates both fall through to the month-day label.
        date == today.minusDays(1) -> "어제"
        else -> KoreanFormat.monthDay(date)
    }

    /** 도구 행 부제 — 몇몇 기능은 고정 문구를 쓴다. */
    fun toolSubtitle(featureId: String, description: String): String = when (featureId) {
        "contract" -> "계약서를 표로 정리해요"
        "inventory" -> "거래명세서·엑셀 화면을 정리해요"
        "grip" -> "손님께 맞는 그립을 골라요"
        "member" -> "회원 정보와 계약 내역을 봐요"
        else -> description // 나머지는 등록부의 description을 그대로 쓴다
    }

    /**
     * 기능마다 기능 행 뒤에 그 기능의 바로가기 행을 등록 순서대로 잇는다. 소유 기능이 목록에 없는
     * 바로가기는 빠진다.
     */
    fun toolRows(
        features: List<FeatureEntry>,
        shortcuts: List<HomeToolShortcut>,
    ): List<HomeToolRow> = buildList {
        features.forEach { feature ->
            add(HomeToolRow.Feature(feature))
            // Each feature scans every shortcut. A feature listed twice repeats its shortcuts.
            shortcuts.filter { it.featureId == feature.id }.forEach { add(HomeToolRow.Shortcut(it)) }
        }
    }
}
