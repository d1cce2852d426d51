/*
 * Menu sections with display titles; declaration order sets grouped output order.
 */
package com.velnerio.app.all

/** 통합메뉴 섹션. */
enum class AllSection(val title: String) {
    Inventory("재고"),
    Contract("계약서"),
    Member("회원"),
    Lesson("레슨"),
    Grip("그립"),
    Ai("AI"),
    Manage("관리"),
    App("앱"),
}
