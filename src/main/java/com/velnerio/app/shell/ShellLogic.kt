package com.velnerio.app.shell

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 모드 셸의 순수 규칙.
 */
object ShellLogic {
    /** 탭바는 최대 5칸. */
    const val MAX_TABS: Int = 5

    /**
     * coerceInputValues uses the default for a null non-null field or an unknown enum value
     * instead of failing; unknown keys are skipped.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }

    /** 서버 설정 JSON을 파싱. 손상/빈 설정이면 null. */
    fun parseConfig(text: String): ShellConfig? {
        // Any decode failure, such as malformed text, yields null rather than an exception.
        val parsed = runCatching { json.decodeFromString<ShellConfig>(text) }.getOrNull() ?: return null
        val normalized = normalize(parsed)
        // A config with no usable modes after normalizing is rejected like a corrupt one.
        return normalized.takeIf { it.modes.isNotEmpty() }
    }

    /** 모드 목록 정규화 — 빈 key 제거, key 중복 제거. */
    fun normalize(config: ShellConfig): ShellConfig {
        // Blank keys are dropped first; distinctBy then keeps the first mode per key, so pro,
        // member, pro becomes pro, member.
        val modes =
            config.modes
                .filter { it.key.isNotBlank() }
                .distinctBy { it.key }
        return config.copy(modes = modes)
    }

    /** 회원 모드 하나만 가진 기본 구성. */
    fun fallbackConfig(): ShellConfig =
        ShellConfig(
            configVersion = 2,
            defaultMode = "member",
            modes =
                listOf(
                    ModeConfig(
                        "member",
                        "회원",
                        listOf("home", "booking", "chat", "records", "me"),
                        listOf("next_lesson", "my_pro", "latest_note", "assistant"),
                        listOf("account", "my_contracts", "role_request"),
                    ),
                ),
        )

    /**
     * 저장된 모드 → 기본 모드 → 우선순위 순서 → 첫 모드 순으로 활성 모드를 고른다.
     */
    fun activeMode(
        config: ShellConfig,
        saved: String?,
    ): ModeConfig? {
        if (config.modes.isEmpty()) return null
        // A null or unknown saved key matches nothing and falls through.
        config.modes.firstOrNull { it.key == saved }?.let { return it }
        config.modes
            .firstOrNull { it.key == config.defaultMode }
            ?.let { return it }
        // Priority order only matters when neither the saved nor the default key exists.
        for (key in ModeKeys.priority) {
            config.modes.firstOrNull { it.key == key }?.let { return it }
        }
        // Cannot throw: the empty case already returned above.
        return config.modes.first()
    }

    /** 서버 탭 key → AppTab key. 대응하는 탭이 없는 키는 null. */
    fun appTabKey(
        serverKey: String,
        mode: String,
    ): String? =
        when (serverKey) {
            "home" -> "home"
            "chat" -> "chat"
            "booking" -> "booking"
            "members" -> if (mode == "pro") "pro_members" else "member"
            "records" -> "records"
            "me" -> "me"
            "lessons" -> "lessons"
            "inventory" -> "inventory"
            "contracts" -> "contract"
            "more" -> "all"
            else -> null
        }

    /** 모드의 최종 탭 목록: `tabs` 순서 보존 중복 제거, MAX_TABS 캡. */
    fun appTabKeys(mode: ModeConfig): List<String> =
        mode.tabs
            .mapNotNull { appTabKey(it, mode.key) }
            .distinct()
            .take(MAX_TABS)

    /** 회원/프로 모드만 역할 홈을 쓴다. */
    fun usesRoleHome(modeKey: String): Boolean = modeKey == "member" || modeKey == "pro"

    /** 서버 탭의 숫자 배지 — AppTab key 기준. */
    fun badgeFor(
        appTabKey: String,
        mode: String,
        badges: Badges,
    ): Int =
        when (appTabKey) {
            "chat" -> badges.chatUnread
            "booking" -> badges.lessonChanges
            "lessons" -> badges.lessonRequests
            // 관리자/직원의 더보기 탭에는 관리 배지를 합산해 붙인다.
            "all" ->
                when (mode) {
                    "admin", "staff" -> badges.linkReviews + badges.roleRequests
                    else -> 0
                }
            else -> 0
        }.coerceAtLeast(0)

    /** 모드 전환 버튼 라벨 — "회원 화면". */
    fun switchLabel(mode: ModeConfig): String = "${mode.label.ifBlank { defaultLabel(mode.key) }} 화면"

    /**
     * Fallback when a label is blank; unknown keys show as themselves.
     */
    fun defaultLabel(key: String): String =
        when (key) {
            "member" -> "회원"
            "pro" -> "프로"
            "admin" -> "관리자"
            "staff" -> "직원"
            else -> key
        }

    /**
     * null for any key outside the four named modes.
     */
    fun modeHint(key: String): String? =
        when (key) {
            "member" -> "예약하고 프로님과 대화해요"
            "pro" -> "회원과 레슨 일정을 관리해요"
            "admin" -> "가게 전체를 관리해요"
            "staff" -> "재고와 계약서를 관리해요"
            else -> null
        }

    /**
     * Every other key, including unknown ones, gets the last list.
     */
    fun assistantExamples(modeKey: String): List<String> =
        when (modeKey) {
            "member" -> listOf("“11월 13일 오후 4시로 예약해줘”", "“내 다음 레슨 언제야?”", "“그 예약 취소해줘”")
            "pro" ->
                listOf("“오늘 레슨 알려줘”", "“홍길동 회원 내일 3시 예약 취소해줘”", "“새 신청 보여줘”")
            else ->
                listOf("“11월 3일 재고 보여줘”", "“떡볶이 몇 개 들어왔어?”", "“이번 달 계약 몇 건이야?”")
        }

    /** 이전 배지 스냅샷이 있고 새 스냅샷과 다른지. */
    fun badgesMoved(
        previous: Badges?,
        next: Badges,
    ): Boolean = previous != null && previous != next

    /** 양수 값만 그대로 두고, null이거나 0 이하이면 0. */
    fun seenAtOrZero(value: Long?): Long = value?.takeIf { it > 0 } ?: 0
}
