/*
 * Serializable record of one login-history device; createdAt and lastUsedAt decode through
 * EpochMillisSerializer, and every field except id has a default, so sparse payloads still decode.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

// 设备 / 登录历史
@Serializable
data class LoginDevice(
    val id: String,
    val name: String = "",
    val platform: String = "",
    /** 服务端给出的形态("phone" / "desktop"),不传则一律当手机。 */
    val kind: String = "phone",
    /** 是否处于已登录状态。 */
    val loggedIn: Boolean = false,
    @Serializable(with = EpochMillisSerializer::class) val createdAt: Long = 0L,
    @Serializable(with = EpochMillisSerializer::class) val lastUsedAt: Long = 0L,
    /** 是否为当前设备。 */
    val current: Boolean = false,
) {
    val isDesktop: Boolean get() = kind == "desktop"
}
