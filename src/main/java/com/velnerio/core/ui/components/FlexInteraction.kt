package com.velnerio.core.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.NoInspectorInfo
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.semantics.Role
import com.velnerio.core.ui.theme.FlexMotion

/**
 * Press-scale micro-interaction для интерактивных элементов VelneRio.
 *
 * Уменьшает элемент до [pressedScale], пока [interactionSource] сообщает о нажатии.
 * При `enabled = false` возвращает modifier без изменений.
 */
fun Modifier.pressScale(
    interactionSource: InteractionSource,
    pressedScale: Float = FlexMotion.PressedScale,
    enabled: Boolean = true,
): Modifier =
    if (enabled) {
        // The press state is read from interactionSource, not from a pointer input of its own.
        this then PressScaleElement(interactionSource, pressedScale)
    } else {
        // Returning the receiver adds no node, so the chain is unchanged.
        this
    }

/**
 * Универсальный clickable для всех интерактивных элементов VelneRio.
 *
 * Стек press-feedback:
 *   - `pressScale(pressedScale)` через interactionSource (subtle deflate);
 *   - [FlexPressIndication] рисует overlay цвета [rippleColor];
 *   - haptic-tick (SegmentTick), если `haptic = true`.
 *
 * @param onClick body действия — вызывается при клике, после хаптики.
 * @param haptic `true` включает SegmentTick при клике; по умолчанию выключен.
 * @param enabled forward в clickable. `false` отключает клик и pressScale.
 * @param shape опциональная clip-форма. `null` = без клиппинга.
 * @param pressedScale конечный масштаб при нажатии; значение `>= 1.0` отключает анимацию.
 * @param role `Role.Button` по умолчанию; caller может переопределить для
 *             non-Button элементов (`Role.Switch`, `Role.Checkbox`).
 * @param onClickLabel a11y label для clickable.
 * @param rippleColor цвет overlay'я.
 * @param interactionSource опциональный внешний источник взаимодействия; `null` → fresh MutableInteractionSource.
 * @param overlayAlpha интенсивность [FlexPressIndication]; по умолчанию берётся из [defaultOverlayAlpha].
 * @param overlayShape форма overlay'я press-indication. `null` использует [RectangleShape].
 *
 * @see pressableClickable низкоуровневая версия с pluggable indication.
 * @see pressScale split-out modifier для кастомной компоновки.
 */
fun Modifier.flexClickable(
    onClick: () -> Unit,
    haptic: Boolean = false,
    enabled: Boolean = true,
    shape: Shape? = null,
    pressedScale: Float = FlexMotion.PressedScale,
    role: Role = Role.Button,
    onClickLabel: String? = null,
    rippleColor: Color = Color.Unspecified,
    interactionSource: MutableInteractionSource? = null,
    overlayAlpha: Float = defaultOverlayAlpha(rippleColor),
    overlayShape: Shape? = null,
): Modifier =
    pressableClickable(
        onClick = onClick,
        indication = FlexPressIndication(rippleColor, overlayAlpha, overlayShape ?: RectangleShape),
        haptic = haptic,
        enabled = enabled,
        shape = shape,
        pressedScale = pressedScale,
        role = role,
        onClickLabel = onClickLabel,
        interactionSource = interactionSource,
    )

/**
 * Low-level press-interaction primitive: pluggable [Indication] + pressScale + clickable.
 *
 * Используется внутри [flexClickable] и доступен напрямую для caller'ов, которым нужна
 * нестандартная indication. Основная точка входа — `flexClickable`.
 */
fun Modifier.pressableClickable(
    onClick: () -> Unit,
    indication: Indication,
    haptic: Boolean = false,
    enabled: Boolean = true,
    shape: Shape? = null,
    pressedScale: Float = FlexMotion.PressedScale,
    role: Role = Role.Button,
    onClickLabel: String? = null,
    interactionSource: MutableInteractionSource? = null,
): Modifier =
    composed(
        inspectorInfo =
            if (isDebugInspectorInfoEnabled) {
                {
                    // The name is "flexClickable" even when pressableClickable is called directly.
                    // Only enabled, haptic and pressedScale show up in the inspector.
                    name = "flexClickable"
                    properties["enabled"] = enabled
                    properties["haptic"] = haptic
                    properties["pressedScale"] = pressedScale
                }
            } else {
                // With the inspector off, no properties lambda is built on each call.
                NoInspectorInfo
            },
    ) {
        // The same source feeds pressScale and clickable, so one press drives both the deflate and
        // the overlay. A caller-supplied source also receives these press events.
        val source = interactionSource ?: remember { MutableInteractionSource() }
        val hapticFeedback = LocalHapticFeedback.current
        // pressScale is skipped when the element is disabled or pressedScale is 1 or more, so no
        // scale node is added. Because it comes first, the scale applies to the clip and the
        // overlay inside it.
        val pressed =
            Modifier
                .pressScale(source, pressedScale, enabled = enabled && pressedScale < 1f)
                .then(if (shape != null) Modifier.clip(shape) else Modifier)
        // remember(haptic, hapticFeedback, onClick) — lambda пересоздаётся только при смене этих ключей.
        val clickHandler =
            remember(haptic, hapticFeedback, onClick) {
                {
                    // The tick fires before onClick runs, so it plays even if onClick navigates
                    // away or throws.
                    if (haptic) hapticFeedback.performTickHaptic()
                    onClick()
                }
            }
        // Clickable goes after clip, so the indication is drawn inside the clipped shape. Disabled
        // clickable emits no press interactions, so the overlay stays off too.
        pressed.clickable(
            interactionSource = source,
            indication = indication,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = clickHandler,
        )
    }

/**
 * Alpha overlay-indication'а для [flexClickable] по умолчанию.
 *
 * Берёт alpha от luminance цвета:
 *  - тёмный цвет (luminance <= 0.5) → 0.07
 *  - светлый цвет (luminance > 0.5) → 0.16
 *  - `Unspecified` → 0.07.
 */
fun defaultOverlayAlpha(tint: Color): Float =
    if (tint != Color.Unspecified && tint.luminance() > 0.5f) FlexMotion.PressOverlayAlphaOnDark else FlexMotion.PressOverlayAlpha

/**
 * Короткий тактильный отклик [HapticFeedbackType.SegmentTick].
 */
fun HapticFeedback.performTickHaptic() {
    // This is the tick flexClickable plays when haptic is true.
    performHapticFeedback(HapticFeedbackType.SegmentTick)
}

/**
 * Тактильный отклик подтверждения [HapticFeedbackType.Confirm] (успешная операция).
 */
fun HapticFeedback.performSuccessHaptic() {
    performHapticFeedback(HapticFeedbackType.Confirm)
}

/**
 * Тактильный отклик отказа [HapticFeedbackType.Reject] (ошибка).
 */
fun HapticFeedback.performErrorHaptic() {
    performHapticFeedback(HapticFeedbackType.Reject)
}
