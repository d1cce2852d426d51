package com.velnerio.feature.settings.common

/**
 * The semantic role a status pill is rendered in.
 */
enum class StatusTone { Positive, Info, Warning, Negative, Neutral }
