package com.velnerio.core.ui.theme

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.velnerio.core.ui.components.FlexPressIndication

/** Дополнительные цвета Flex; доступны через `LocalFlexColors.current` или `MaterialTheme.flex`. */
val LocalFlexColors = staticCompositionLocalOf { FlexLightExtendedColors }

/**
 * Outside FlexTheme this falls back to the light extended colors given as the local's default.
 */
val MaterialTheme.flex: FlexExtendedColors
    @Composable @ReadOnlyComposable get() = LocalFlexColors.current

/**
 * Тема приложения — единственная точка входа вокруг MaterialTheme. Цвета,
 * типографика и формы — из [FlexLightColorScheme] / [FlexTypography] / [FlexShapes].
 *
 * [darkTheme] остаётся в сигнатуре, но не меняет палитру: всегда
 * используется светлая схема.
 */
@Composable
fun FlexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    SystemBarAppearance()
    val reducedMotion = observeReducedMotion()

    // Extended colors are always the light set, matching the fixed light color scheme below.
    CompositionLocalProvider(
        LocalFlexColors provides FlexLightExtendedColors,
        LocalReducedMotion provides reducedMotion,
    ) {
        MaterialTheme(
            colorScheme = FlexLightColorScheme,
            typography = FlexTypography,
            shapes = FlexShapes,
        ) {
            // MaterialTheme installs its own ripple indication, so these overrides must sit inside
            // it. A null ripple configuration stops Material3 components drawing ripples, and
            // FlexPressIndication replaces the default press feedback.
            CompositionLocalProvider(
                LocalRippleConfiguration provides null,
                LocalIndication provides FlexPressIndication.default,
                content = content,
            )
        }
    }
}

/**
 * Переключает status- и navigation-bar иконки на светлое содержимое (= тёмные
 * иконки), чтобы они читались на светлом дизайне.
 */
@Composable
private fun SystemBarAppearance() {
    val view = LocalView.current
    // Previews have no real window to configure.
    if (view.isInEditMode) return
    // Activity берётся из composition local; если её нет (null), ничего не делаем.
    val currentActivity = LocalActivity.current
    // SideEffect runs after every successful composition, so the light-bar flags are reapplied if
    // something else resets them.
    SideEffect {
        // Ошибки при доступе к окну поглощаются, чтобы не ронять композицию.
        try {
            currentActivity?.window?.let { window ->
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = true
                controller.isAppearanceLightNavigationBars = true
            }
        } catch (_: Throwable) {
            // Декоративный эффект — ошибку достаточно проглотить.
        }
    }
}
