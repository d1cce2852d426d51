package com.velnerio.app.shell

import kotlinx.serialization.Serializable

/**
 * 模式 —— 客户端"长什么样、能做什么"的描述。
 *  - tabs     用到的底部 tab
 *  - homeCards 首页卡片
 *  - menus    用到的单项 Feature id
 */
@Serializable
data class ModeConfig(
    val key: String,
    val label: String = "",
    val tabs: List<String> = emptyList(),
    val homeCards: List<String> = emptyList(),
    val menus: List<String> = emptyList(),
)
