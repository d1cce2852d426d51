/*
 * Serializable wrapper for one optional MyMemberRef, which decodes to null when the key is absent.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class MyMainPro(val member: MyMemberRef? = null)
