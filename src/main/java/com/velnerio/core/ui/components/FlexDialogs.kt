/*
 * Renders a modal confirmation prompt with a dim scrim and an entrance animation. ConfirmDialog
 * hosts ConfirmDialogContent inside a Dialog window, while ConfirmDialogContent lays out the
 * badge, title, body and buttons and can be used without a window. The Dialog's dismiss request
 * (back press or outside tap) and the cancel button both call onDismiss, and the confirm button
 * calls onConfirm. Neither callback closes the dialog itself: it stays on screen until the caller
 * stops composing ConfirmDialog.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.velnerio.core.ui.assistant.ownerOnly
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens

/** Scrim opacity of the dialog window. */
private const val DialogDimAmount = 0.45f

/**
 * Confirmation dialog — rounded modal, optional pastel icon badge, title, muted
 * body, and Cancel + primary action row. Destructive variants tint the primary action red
 * and are owner-only by default.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissText: String = "\uCDE8\uC18C",
    destructive: Boolean = false,
    icon: ImageVector? = null,
    ownerOnly: Boolean = destructive,
) {
    // usePlatformDefaultWidth is off so the dialog is sized by its content (max 400).
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        // Set the dim amount on the dialog window that hosts this content.
        val view = LocalView.current
        // SideEffect runs after every successful composition, so the dim is reapplied on each
        // recomposition. If the parent view is not a DialogWindowProvider, the safe-call chain
        // does nothing and the window keeps its default dim.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.setDimAmount(DialogDimAmount)
        }
        // Animate the content in (150ms fade, spring scale-in from 0.9) rather than popping.
        val visibleState = remember { MutableTransitionState(false) }
        // This is set during composition. Because the state starts at false, the first frame
        // animates toward true. Later recompositions assign the same value, so the animation does
        // not restart.
        visibleState.targetState = true
        // With the platform width turned off, this 24dp side padding keeps a margin from the
        // screen edges. For example, on a 360dp-wide screen the card gets 312dp, and on wide
        // screens it is capped at 400dp and centred.
        Box(Modifier.fillMaxWidth().padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
            AnimatedVisibility(
                visibleState = visibleState,
                enter = fadeIn(tween(150)) +
                    scaleIn(FlexMotion.popSpring(), initialScale = 0.9f),
                label = "confirmDialog",
            ) {
                // All arguments are passed through unchanged, and ownerOnly is passed explicitly,
                // so the caller's choice overrides the content's own default.
                ConfirmDialogContent(
                    title = title,
                    message = message,
                    confirmText = confirmText,
                    onConfirm = onConfirm,
                    onDismiss = onDismiss,
                    dismissText = dismissText,
                    destructive = destructive,
                    icon = icon,
                    ownerOnly = ownerOnly,
                )
            }
        }
    }
}

/** The dialog body, without the Dialog window. */
@Composable
fun ConfirmDialogContent(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissText: String,
    destructive: Boolean,
    icon: ImageVector?,
    modifier: Modifier = Modifier,
    ownerOnly: Boolean = destructive,
) {
    // Outer shell: rounded, white, at most 400 wide.
    Column(
        modifier
            .widthIn(max = 400.dp)
            .fillMaxWidth()
            .background(FlexColors.white, FlexShapeTokens.dialog)
            .padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon is optional. Its badge tone follows destructive, matching the red or blue
        // confirm button below.
        if (icon != null) {
            IconBadge(
                icon = icon,
                tone = if (destructive) PastelTone.Red else PastelTone.Blue,
                size = 48.dp,
                iconSize = 26.dp,
            )
            // The spacer lives inside the if, so a dialog without an icon starts directly with the
            // title.
            Spacer(Modifier.height(16.dp)) // icon → title: 16
        }
        // Title, announced as a heading.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            color = FlexColors.grey900,
            modifier = Modifier.semantics { heading() },
        )
        // An empty or whitespace-only message drops both the spacer and the text, leaving only the
        // 24dp gap between the title and the buttons.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(8.dp)) // title → body: 8
            // Muted body text.
            Text(message, color = FlexColors.grey600, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(24.dp)) // body → actions: 24
        // Cancel + action row, 8dp apart
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons have weight 1f, so they split the row equally. At the 400dp cap: 400 −
            // 48 padding = 352, minus the 8dp gap = 344, giving each button 172dp.
            FlexSecondaryButton(
                text = dismissText,
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                size = FlexButtonSize.Medium,
            )
            // Destructive actions use red.
            val actionColor = if (destructive) FlexColors.red500 else FlexColors.blue500
            // The ownerOnly modifier is applied only to the confirm button, never to cancel, and
            // by default it is on exactly when destructive is true.
            FlexPrimaryButton(
                text = confirmText,
                onClick = onConfirm,
                modifier = Modifier.weight(1f).ownerOnly(ownerOnly),
                containerColor = actionColor,
                size = FlexButtonSize.Medium,
            )
        }
    }
}
