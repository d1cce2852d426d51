package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

// Envelope: { "settings": LessonSettings }
@Serializable
data class SettingsEnvelope(val settings: LessonSettings)
