package com.velnerio.feature.account.common

/**
 * 권한 카탈로그 + 역할별 권한표.
 */
object PermissionTable {

    /**
     * This order is the display order of the approval choices, and label() takes the first match,
     * so keys should stay unique.
     */
    val all: List<PermissionInfo> = listOf(
        PermissionInfo("inventory.read", "재고 보기", "재고"),
        PermissionInfo("inventory.write", "재고 추가·수정", "재고"),
        PermissionInfo("inventory.delete", "재고 삭제", "재고"),

        PermissionInfo("contract.read", "계약 보기", "계약서"),
        PermissionInfo("contract.write", "계약 추가·수정", "계약서"),
        PermissionInfo("contract.delete", "계약 삭제", "계약서"),

        PermissionInfo("member.read", "회원 보기", "회원"),
        PermissionInfo("member.write", "회원 수정", "회원"),
        PermissionInfo("member.all", "전체 회원 보기", "회원"),
        PermissionInfo("member.verify", "회원 기록 연결 확인", "회원"),
        PermissionInfo("progress.write", "진척도 쓰기", "회원"),

        PermissionInfo("lesson.read", "레슨 보기", "레슨·대화"),
        PermissionInfo("lesson.manage", "내 레슨 일정 관리", "레슨·대화"),
        PermissionInfo("lesson.manage.all", "다른 프로의 일정 관리", "레슨·대화"),
        PermissionInfo("lesson.book", "레슨 예약·취소", "레슨·대화"),
        PermissionInfo("chat.use", "대화", "레슨·대화"),
        PermissionInfo("chat.read.all", "모든 대화방 읽기", "레슨·대화"),

        PermissionInfo("self.contracts", "내 거래 내역 보기", "내 기록"),
        PermissionInfo("self.progress", "내 진척도 보기", "내 기록"),

        PermissionInfo("ai.scan", "AI 스캔", "AI"),
        PermissionInfo("ai.assistant", "AI 비서", "AI"),

        PermissionInfo("export.data", "엑셀 내보내기", "관리"),
        PermissionInfo("pc.use", "PC 프로그램", "관리"),
        PermissionInfo("people.manage", "사람·권한 관리", "관리"),
        PermissionInfo("ai.manage", "AI 키·한도 관리", "관리"),
        PermissionInfo("logs.read", "기록 보기", "관리"),
        PermissionInfo("settings.manage", "가게 설정·백업", "관리"),
    )

    /** 화면 표시용 짧은 이름. 카탈로그에 없으면 권한키를 그대로 보여준다. */
    fun label(key: String): String = all.firstOrNull { it.key == key }?.label ?: key

    // region 역할별 권한표
    private val memberDefaults = setOf(
        "lesson.book", "chat.use",
        "self.contracts", "self.progress", "ai.assistant",
    )
    private val staffDefaults = setOf(
        "inventory.read", "inventory.write",
        "contract.read", "contract.write",
        "member.all", "ai.scan", "ai.assistant",
    )
    // 직원에게 관리자가 따로 켜 줄 수 있는 추가 권한.
    private val staffOptional = setOf(
        "inventory.delete", "member.read",
        "member.verify", "lesson.read", "pc.use",
    )
    private val proDefaults = setOf(
        "contract.read", "contract.write",
        "member.read", "member.write", "progress.write",
        "lesson.read", "lesson.manage",
        "chat.use", "ai.assistant",
    )
    /**
     * Both keys are staff defaults, so a pro can get them only when an admin turns them on.
     */
    private val proOptional = setOf("member.all", "ai.scan")
    // endregion

    fun defaultsOf(role: String): Set<String> = when (role) {
        "admin" -> all.map { it.key }.toSet()
        "staff" -> staffDefaults
        "pro" -> proDefaults
        "member" -> memberDefaults
        else -> emptySet()
    }

    /** 관리자가 역할별로 따로 켤 수 있는 권한. */
    fun optionalOf(role: String): Set<String> = when (role) {
        "staff" -> staffOptional
        "pro" -> proOptional
        else -> emptySet()
    }

    /**
     * Union of every role's defaults; "admin" anywhere yields the whole catalog, and unknown roles
     * add nothing.
     */
    fun defaultsOf(roles: Collection<String>): Set<String> = roles.flatMapTo(mutableSetOf()) { defaultsOf(it) }

    /**
     * 역할의 기본값에서 [permission] 을 [enabled] 로 바꾼다.
     * 바뀐 값이 기본값과 같으면 override를 지워서, 이후 기본값이 바뀌어도 그대로 따라오게 한다.
     */
    fun toggled(
        overrides: Map<String, Boolean>,
        roles: Collection<String>,
        permission: String,
        enabled: Boolean,
    ): Map<String, Boolean> = if (enabled == (permission in defaultsOf(roles))) {
        // Matches the combined defaults of all roles, not just one, so a key one role already
        // grants leaves no override.
        overrides - permission
    } else {
        overrides + (permission to enabled)
    }

    /** 역할 하나로 고를 수 있는 권한(기본값 + 추가 권한)을 카탈로그 순서대로. */
    fun approvalChoices(role: String): List<PermissionInfo> =
        (defaultsOf(role) + optionalOf(role)).let { allowed -> all.filter { it.key in allowed } }

    /** 기존 역할·override를 반영해 승인 화면에서 처음 켜져 있을 권한. */
    fun approvalInitial(
        role: String,
        existingRoles: Collection<String>,
        existing: Map<String, Boolean>,
    ): Set<String> {
        // Minus binds with plus left to right, so false overrides are removed last and a denial
        // beats both defaults and grants. For example, pro plus {ai.scan: true, chat.use: false}
        // allows ai.scan but not chat.use.
        val allowed = defaultsOf(existingRoles + role) + existing.filterValues { it }.keys -
            existing.filterValues { !it }.keys
        // Only this role's choices are kept, so permissions that come only from other existing
        // roles never appear as initially on.
        return approvalChoices(role).map { it.key }.filterTo(mutableSetOf()) { it in allowed }
    }

    /** 처음 상태와 달라진 선택만 override로 돌려준다. */
    fun approvalOverrides(
        role: String,
        chosen: Set<String>,
        initial: Set<String>,
    ): Map<String, Boolean> = approvalChoices(role)
        .map { it.key }
        .filter { (it in chosen) != (it in initial) }
        .associateWith { it in chosen }

    // 역할들이 가질 수 있는 모든 권한(기본값 + 추가 권한). 관리자는 전부.
    fun allowedFor(roles: Collection<String>): Set<String> =
        if ("admin" in roles) all.map { it.key }.toSet()
        else roles.flatMapTo(mutableSetOf()) { defaultsOf(it) + optionalOf(it) }

    // 어느 역할이 이 권한을 받을 수 있는지 알려준다. 없으면 관리자만 쓸 수 있다.
    fun requirementText(permission: String): String {
        // Only staff and pro are checked, so a key granted only by member or admin gets the
        // admin-only text.
        val roles = listOf("staff", "pro").filter { permission in (defaultsOf(it) + optionalOf(it)) }
        return if (roles.isEmpty()) {
            "관리자만 쓸 수 있어요"
        } else {
            roles.joinToString("·") { AccountText.roleLabel(it) } + " 역할이 있어야 켤 수 있어요"
        }
    }
}
