/*
 * Defines the app's bottom tabs: six string keys, one FlexTab per key pairing a label with a
 * normal and a selected icon, and the standard five-tab list that leaves out grip.
 */
package com.velnerio.core.ui.components

/** 앱 하단 탭 정의. */
object FlexAppTabs {
    /**
     * Each key is given to exactly one FlexTab below, so no two tabs share a key.
     */
    const val HOME = "home"
    const val INVENTORY = "inventory"
    const val CONTRACT = "contract"
    const val MEMBER = "member"
    const val GRIP = "grip"
    const val ALL = "all"

    val home = FlexTab(key = HOME, label = "홈",
        icon = FlexTabIcons.home, selectedIcon = FlexTabIcons.homeFilled)
    val inventory = FlexTab(key = INVENTORY, label = "재고",
        icon = FlexTabIcons.inventory, selectedIcon = FlexTabIcons.inventoryFilled)
    val contract = FlexTab(key = CONTRACT, label = "계약서",
        icon = FlexTabIcons.contract, selectedIcon = FlexTabIcons.contractFilled)
    val member = FlexTab(key = MEMBER, label = "회원",
        icon = FlexTabIcons.member, selectedIcon = FlexTabIcons.memberFilled)
    val grip = FlexTab(key = GRIP, label = "그립",
        icon = FlexTabIcons.grip, selectedIcon = FlexTabIcons.gripFilled)
    val all = FlexTab(key = ALL, label = "전체",
        icon = FlexTabIcons.all, selectedIcon = FlexTabIcons.allSelected)

    /** 표준 탭 구성. [grip]은 포함하지 않는다. */
    val standard = listOf(home, inventory, contract, member, all)
}
