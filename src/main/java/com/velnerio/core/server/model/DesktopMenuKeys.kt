/*
 * Maps a device's permission strings to the ordered list of desktop menu keys it may show, with
 * every entry gated on the pc.use permission.
 */
package com.velnerio.core.server.model

/** Ключи пунктов desktop-меню. */
object DesktopMenuKeys {
    const val DASHBOARD = "dashboard"
    const val INVENTORY = "inventory"
    const val MEMBERS = "members"
    const val CONTRACTS = "contracts"
    const val LESSONS = "lessons"
    const val CHAT_VIEW = "chat_view"
    const val PEOPLE = "people"
    const val AI = "ai"
    const val LOGS = "logs"
    const val BACKUPS = "backups"
    const val SETTINGS = "settings"

    // ── Маппинг разрешений устройства → пункты desktop-меню ─
    const val PC_USE_PERMISSION = "pc.use"

    /** Без `pc.use` — пустой список; иначе дашборд и пункты по разрешениям. */
    fun fromPermissions(permissions: Collection<String>): List<String> {
        // Without pc.use even the dashboard is hidden, so {inventory.read} alone yields an empty
        // list.
        if (PC_USE_PERMISSION !in permissions) return emptyList()
        return buildList {
            // The dashboard is always first, and the order of the adds fixes the menu order:
            // {pc.use, member.read, contract.read} gives [dashboard, contracts, members].
            add(DASHBOARD)
            if ("inventory.read" in permissions) add(INVENTORY)
            if ("contract.read" in permissions) add(CONTRACTS)
            if ("member.read" in permissions) add(MEMBERS)
            if ("lesson.read" in permissions || "lesson.manage.all" in permissions) add(LESSONS)
            if ("chat.read.all" in permissions) add(CHAT_VIEW)
            if ("people.manage" in permissions) add(PEOPLE)
            if ("ai.manage" in permissions) add(AI)
            if ("logs.read" in permissions) add(LOGS)
            // One permission, settings.manage, unlocks two entries, settings then backups, and no
            // separate backup permission is checked.
            if ("settings.manage" in permissions) {
                add(SETTINGS)
                add(BACKUPS)
            }
        }
    }
}
