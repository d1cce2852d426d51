@file:JvmName("ColorKt")

package com.velnerio.core.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Roles left out here take the Material 3 defaults. surfaceTint equals surface, so tonal elevation
 * blends white into white and raised surfaces keep their color; most container levels are also
 * White and differ only from the Grey100 background.
 */
val FlexLightColorScheme: ColorScheme = lightColorScheme(
    primary = FlexColors.Blue500,
    onPrimary = FlexColors.White,
    primaryContainer = FlexColors.Blue50,
    onPrimaryContainer = FlexColors.Blue600,
    inversePrimary = FlexColors.Blue200,

    secondary = FlexColors.Grey700,
    onSecondary = FlexColors.White,
    secondaryContainer = FlexColors.Grey100,
    onSecondaryContainer = FlexColors.Grey800,

    tertiary = FlexColors.Purple500,
    onTertiary = FlexColors.White,
    tertiaryContainer = FlexColors.Purple50,
    onTertiaryContainer = FlexColors.Purple600,

    background = FlexColors.Grey100,
    onBackground = FlexColors.Grey900,

    surface = FlexColors.White,
    onSurface = FlexColors.Grey900,
    surfaceVariant = FlexColors.Grey100,
    onSurfaceVariant = FlexColors.Grey600,
    surfaceTint = FlexColors.White,
    inverseSurface = FlexColors.Grey800,
    inverseOnSurface = FlexColors.White,

    error = FlexColors.Red500,
    onError = FlexColors.White,
    errorContainer = FlexColors.Red50,
    onErrorContainer = FlexColors.Red600,

    outline = FlexColors.Grey300,
    outlineVariant = FlexColors.Grey200,
    scrim = Color.Black,

    surfaceBright = FlexColors.White,
    surfaceDim = FlexColors.Grey200,
    surfaceContainerLowest = FlexColors.White,
    surfaceContainerLow = FlexColors.White,
    surfaceContainer = FlexColors.White,
    surfaceContainerHigh = FlexColors.White,
    surfaceContainerHighest = FlexColors.Grey100,

    primaryFixed = FlexColors.Blue50,
    primaryFixedDim = FlexColors.Blue200,
    onPrimaryFixed = FlexColors.Grey900,
    onPrimaryFixedVariant = FlexColors.Blue600,
    secondaryFixed = FlexColors.Grey100,
    secondaryFixedDim = FlexColors.Grey200,
    onSecondaryFixed = FlexColors.Grey900,
    onSecondaryFixedVariant = FlexColors.Grey700,
    tertiaryFixed = FlexColors.Purple50,
    tertiaryFixedDim = FlexColors.Purple500,
    onTertiaryFixed = FlexColors.Grey900,
    onTertiaryFixedVariant = FlexColors.Purple600,
)

// Dark mode reuses the light scheme unchanged, so call sites never branch.
val FlexDarkColorScheme: ColorScheme = FlexLightColorScheme

/**
 * Success, warning and priority roles that ColorScheme has no slot for. Each fill pairs with a
 * Foreground color for text or icons drawn on it.
 */
val FlexLightExtendedColors: FlexExtendedColors = FlexExtendedColors(
    success = FlexColors.Green500,
    successForeground = FlexColors.White,
    successContainer = FlexColors.Green50,
    warning = FlexColors.Orange500,
    warningForeground = FlexColors.White,
    warningContainer = FlexColors.Orange50,
    priorityHigh = FlexColors.Orange500,
    priorityHighForeground = FlexColors.White,
    priorityNone = FlexColors.Grey200,
    priorityNoneForeground = FlexColors.Grey100,
    textHint = FlexColors.Grey600,
    scrim = FlexColors.Scrim,
    statusStable = FlexColors.Green600,
    statusWarning = FlexColors.Orange600,
    statusWarningContainer = FlexColors.Orange50,
    statusWarningForeground = FlexColors.Orange600,
    false,
)

/**
 * Same instance as the light set, like FlexDarkColorScheme, so editing a light value changes dark
 * mode too.
 */
val FlexDarkExtendedColors: FlexExtendedColors = FlexLightExtendedColors
