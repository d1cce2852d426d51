package com.velnerio.feature.account.common

/**
 * 권한 하나의 코드(key)·한국어 이름(label)·속한 그룹.
 */
data class PermissionInfo(val key: String, val label: String, val group: String)
