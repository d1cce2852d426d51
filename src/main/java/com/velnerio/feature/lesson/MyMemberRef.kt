/*
 * Serializable id with an optional MainProRef; missing keys decode to an empty id and null.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class MyMemberRef(val id: String = "", val mainPro: MainProRef? = null)
