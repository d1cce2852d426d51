package com.velnerio.feature.me

import kotlinx.serialization.Serializable

/** Запись урока ученика: дата, тренер, что отработали, комментарии и ДЗ. */
@Serializable
data class HomeNote(
    val id: String = "",
    val lessonDate: String = "",
    val proName: String = "",
    val practiced: String = "",
    val comments: String = "",
    val homework: String = "",
)
