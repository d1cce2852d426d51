package com.velnerio.app.all

/** 통합메뉴 동적 권한 스냅샷. */
data class AllServerInfo(
    val canManagePeople: Boolean,
    val modeKey: String = "staff",
    val permissions: Set<String> = emptySet(),
    val isAdmin: Boolean = false,
    val linkReviewCount: Int = 0,
    val roleRequestCount: Int = 0,
    /** null이면 menu()는 항상 true. */
    val menus: List<String>? = null,
) {
    /**
     * isAdmin passes every permission check, including unknown keys.
     */
    fun has(permission: String): Boolean = isAdmin || permission in permissions

    /** 회원 탭 노출 여부. */
    val showsMemberTab: Boolean
        get() = modeKey != "pro" && (has("member.read") || has("member.all"))

    /**
     * A null menus allows every key, while an empty list hides every menu-gated row.
     */
    fun menu(key: String): Boolean = menus?.contains(key) ?: true

    private val shopMode: Boolean
        get() = modeKey == "staff" || modeKey == "admin"

    /**
     * Grip hides in the pro and member modes, while other mode keys still show it.
     */
    val showsGrip: Boolean
        get() = menu("grip") && modeKey != "pro" && modeKey != "member"

    /** 계약서 스캔 행 — 매장 모드에서만. */
    val showsContractScan: Boolean
        get() = shopMode

    /** 삭제함 행 — 휴지통 메뉴 + 재고삭제 또는 계약서삭제 권한. */
    val showsTrash: Boolean
        get() = shopMode && menu("trash") &&
            (has("inventory.delete") || has("contract.delete"))

    /** 서버 백업 행 — 백업 메뉴 + 설정관리 권한. */
    val showsBackups: Boolean
        get() = shopMode && menu("backups") && has("settings.manage")
}
