package com.velnerio.feature.grip

import kotlinx.serialization.Serializable

/** Вкладка Grip. */
@Serializable data object GripTabRoute
