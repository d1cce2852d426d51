package com.velnerio.core.server

/**
 * Migration steps with their display labels.
 */
public enum class MigrationStep(
    public val label: String,
) {
    /**
     * Labels are display text only; the enum name identifies the step.
     */
    PHOTOS("사진"),

    MEMBERS("회원"),

    CONTRACTS("계약"),

    INVENTORY("재고 기록"),

    STOCK("재고 현황"),
}
