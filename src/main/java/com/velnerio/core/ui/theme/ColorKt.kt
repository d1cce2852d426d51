/*
 * Builds the app's Material 3 color scheme and its extra semantic colors entirely from the
 * FlexColors palette, with a light and a dark value of each. Each dark value is the same object as
 * its light one. A theme that picks between them by system mode therefore shows identical colors
 * either way, and editing a light value changes dark mode too.
 */
@file:JvmName("ColorKt")

package com.velnerio.core.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Every slot, including the surface container tiers and the fixed roles, is set explicitly, so
 * none takes a library default. Four of the five container tiers are white and only
 * surfaceContainerHighest steps to grey100. This scheme's scrim is plain black, unlike the
 * half-opaque FlexColors.scrim used in the extended set.
 */
val FlexLightColorScheme: ColorScheme = lightColorScheme(
    primary = FlexColors.blue500,
    onPrimary = FlexColors.white,
    primaryContainer = FlexColors.blue50,
    onPrimaryContainer = FlexColors.blue600,
    inversePrimary = FlexColors.blue200,

    secondary = FlexColors.grey700,
    onSecondary = FlexColors.white,
    secondaryContainer = FlexColors.grey100,
    onSecondaryContainer = FlexColors.grey800,

    tertiary = FlexColors.purple500,
    onTertiary = FlexColors.white,
    tertiaryContainer = FlexColors.purple50,
    onTertiaryContainer = FlexColors.purple600,

    background = FlexColors.grey100,
    onBackground = FlexColors.grey900,

    surface = FlexColors.white,
    onSurface = FlexColors.grey900,
    surfaceVariant = FlexColors.grey100,
    onSurfaceVariant = FlexColors.grey600,
    surfaceTint = FlexColors.white,
    inverseSurface = FlexColors.grey800,
    inverseOnSurface = FlexColors.white,

    error = FlexColors.red500,
    onError = FlexColors.white,
    errorContainer = FlexColors.red50,
    onErrorContainer = FlexColors.red600,

    outline = FlexColors.grey300,
    outlineVariant = FlexColors.grey200,
    scrim = Color.Black,

    surfaceBright = FlexColors.white,
    surfaceDim = FlexColors.grey200,
    surfaceContainerLowest = FlexColors.white,
    surfaceContainerLow = FlexColors.white,
    surfaceContainer = FlexColors.white,
    surfaceContainerHigh = FlexColors.white,
    surfaceContainerHighest = FlexColors.grey100,

    primaryFixed = FlexColors.blue50,
    primaryFixedDim = FlexColors.blue200,
    onPrimaryFixed = FlexColors.grey900,
    onPrimaryFixedVariant = FlexColors.blue600,
    secondaryFixed = FlexColors.grey100,
    secondaryFixedDim = FlexColors.grey200,
    onSecondaryFixed = FlexColors.grey900,
    onSecondaryFixedVariant = FlexColors.grey700,
    tertiaryFixed = FlexColors.purple50,
    tertiaryFixedDim = FlexColors.purple500,
    onTertiaryFixed = FlexColors.grey900,
    onTertiaryFixedVariant = FlexColors.purple600,
)

// Dark mode reuses the light scheme unchanged, so call sites never branch.
val FlexDarkColorScheme: ColorScheme = FlexLightColorScheme

/**
 * The final false is positional, so it fills the constructor parameter that follows
 * statusWarningForeground. Kotlin accepts it only while every named argument before it stays in
 * its declared position, so reordering these lines or the constructor can break compilation.
 * Warning and priorityHigh share orange500, and warningContainer equals statusWarningContainer.
 */
val FlexLightExtendedColors: FlexExtendedColors = FlexExtendedColors(
    success = FlexColors.green500,
    successForeground = FlexColors.white,
    successContainer = FlexColors.green50,
    warning = FlexColors.orange500,
    warningForeground = FlexColors.white,
    warningContainer = FlexColors.orange50,
    priorityHigh = FlexColors.orange500,
    priorityHighForeground = FlexColors.white,
    priorityNone = FlexColors.grey200,
    priorityNoneForeground = FlexColors.grey100,
    textHint = FlexColors.grey600,
    scrim = FlexColors.scrim,
    statusStable = FlexColors.green600,
    statusWarning = FlexColors.orange600,
    statusWarningContainer = FlexColors.orange50,
    statusWarningForeground = FlexColors.orange600,
    false,
)

/**
 * Same instance as the light set, not a copy, so both modes share one object.
 */
val FlexDarkExtendedColors: FlexExtendedColors = FlexLightExtendedColors
