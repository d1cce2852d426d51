package com.velnerio.feature.grip.domain

/** 그립 특성 키. */
enum class GripTrait { SOFT_TACKY, WET_GRIP, ANTI_TWIST, COMFORT_BASIC, ALIGNMENT, PATTERN_360, DESIGN, SMALL_HAND }
