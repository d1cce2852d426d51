/*
 * Draws the assistant layer as one full-window box whose every press is reported to the
 * controller. It shows either the sheet or the collapsed bar, never both, chosen from the
 * controller's state and `cardVisible`. The bar does not read the phase directly. Each composition
 * copies the Thinking step or Answer text into a remembered `LastShown`, and the bar draws from
 * that copy. A back callback exists only while the panel is open, and a pending permission flag on
 * the state drives the system microphone prompt.
 */
package com.velnerio.feature.assistant.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.rowSubtitle
import com.velnerio.feature.assistant.AssistantController
import com.velnerio.feature.assistant.AssistantPhase
import com.velnerio.feature.assistant.screen.ComposeRootRegistry
import com.velnerio.feature.assistant.screen.ScreenBackGate
import com.velnerio.feature.assistant.screen.assistantOverlay

/**
 * The assistant above every screen: the sheet with the phase's content while the panel is open,
 * the thin bar while an answer or on-screen work is collapsed over the screen it opened (only on
 * the entry that [cardVisible] names), the mic permission prompt, back-to-close, and a touch
 * behind the bar closing it. Marked [assistantOverlay] so the screen agent never reads itself.
 * [onBarHeightChanged] gets the bar's height in pixels from the bottom of the window, 0 without one.
 */
@Composable
fun AssistantOverlay(
    controller: AssistantController,
    cardVisible: Boolean,
    bottomInset: Dp,
    onBarHeightChanged: (Int) -> Unit,
) {
    // Every change to the controller's state flow recomposes the whole overlay, including the copy
    // into `last` below.
    val state by controller.state.collectAsState()
    val context = LocalContext.current
    // A remembered holder that is written during composition, not composable state. Phases other
    // than Thinking and Answer leave it untouched, so the bar keeps showing the last step or
    // answer it saw.
    val last = remember { LastShown() }
    // The app's own root is created before the controller installs the registry, so it is added here.
    val view = LocalView.current
    // The safe cast makes this a no-op when the view is not a `ViewRootForTest`. The effect runs
    // again only if the hosting view changes.
    LaunchedEffect(view) { (view as? ViewRootForTest)?.let(ComposeRootRegistry::add) }

    // The user's grant or denial goes back to the controller. The launcher survives recomposition,
    // so a result still arrives after the overlay recomposes.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        controller.onMicPermissionResult(granted)
    }
    // The effect restarts only when the flag changes, so each false-to-true change triggers at
    // most one prompt.
    LaunchedEffect(state.permissionRequestPending) {
        if (state.permissionRequestPending) {
            // The controller is told before the system dialog opens, so it learns of the request
            // before any result can come back.
            controller.onMicPermissionRequested()
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Because the effect sits inside this `if`, it leaves composition when the panel hides. Its
    // dispose result then removes the callback, so back presses reach the screen again. A change
    // of dispatcher or controller registers a fresh callback.
    if (state.panelVisible && dispatcher != null) {
        DisposableEffect(dispatcher, controller) {
            val callback = BackPressCallback(controller)
            dispatcher.addCallback(callback)
            ScreenBackGate.register(callback)
            RemoveBackCallbackOnDispose(callback)
        }
    }

    val phase = state.phase
    // Thinking clears the undo label, which hides the undo button. It leaves `barUndoing` as it
    // was, because that value is only read while a label exists.
    if (phase is AssistantPhase.Thinking) {
        last.barText = phase.step
        last.barWorking = true
        last.barUndoLabel = null
    } else if (phase is AssistantPhase.Answer) {
        last.barText = phase.answer.text
        // The bar shows the working dots while an undo or a confirmation is running, not only
        // while thinking.
        last.barWorking = phase.undoing || phase.confirming
        last.barUndoLabel = phase.answer.undo?.label
        last.barUndoing = phase.undoing
    }
    last.phase = phase
    // Requiring the panel to be closed is what keeps the sheet and the bar from ever appearing
    // together.
    val barShown = state.barWanted && cardVisible && !state.panelVisible
    // The effect enters composition each time the bar goes from shown to hidden, so 0 is reported
    // once per hide. While the bar shows, `onSizeChanged` reports its real height instead.
    if (!barShown) LaunchedEffect(Unit) { onBarHeightChanged(0) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .observePresses(controller::onScreenTouched)
            .semantics { assistantOverlay() },
    ) {
        if (state.panelVisible) {
            // A 32% dark scrim over the screen. Its tap handler collapses the panel when the user
            // taps outside the sheet.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(FlexColors.grey900.copy(alpha = 0.32f))
                    .pointerInput(controller, TapCollapseHandler(controller)),
            )
            // The sheet gets its own pointer handler, so taps on its empty areas are not taken by
            // the scrim beneath it. The navigation-bar inset is applied inside the white
            // background, so the white runs under the system bar.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(FlexColors.white, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .pointerInput(Unit, TapNoopHandler)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    FlexIconButton(icon = Icons.Rounded.Close, contentDescription = "닫기", onClick = CloseAction(controller))
                }
                // `Closed` draws only the close row. Each other phase gets its content with
                // actions bound to the controller.
                when (phase) {
                    AssistantPhase.Closed -> Unit
                    is AssistantPhase.Listening -> ListeningContent(
                        phase = phase,
                        onStop = PanelStopListeningAction(controller),
                        onKeyboard = PanelSwitchToTypingAction(controller),
                        examples = state.examples,
                    )
                    is AssistantPhase.Typing -> TypingContent(
                        draft = phase.draft,
                        onDraftChange = PanelUpdateDraftAction(controller),
                        onSubmit = PanelSubmitTextAction(controller),
                        onVoice = PanelListenAgainAction(controller),
                    )
                    is AssistantPhase.Thinking -> ThinkingContent(phase)
                    is AssistantPhase.Answer -> AnswerContent(
                        phase = phase,
                        screenIsOpen = phase.screenOpened,
                        onOpenTarget = PanelOpenTargetAction(controller),
                        onOpenScreen = PanelOpenShownScreenAction(controller),
                        onListen = PanelAskAgainAction(controller),
                        typedLast = state.lastInputTyped,
                        onUndo = PanelUndoAction(controller),
                        onConfirm = PanelConfirmAction(controller),
                        onDismissConfirm = PanelDismissConfirmAction(controller),
                    )
                    is AssistantPhase.Error -> ErrorContent(
                        phase = phase,
                        onListen = PanelListenAgainAltAction(controller),
                        onRetry = PanelRetryAction(controller),
                        onKeyboard = PanelSwitchToTypingAltAction(controller),
                        onOpenAiAccount = { controller.openScreen(AssistantController.AI_ACCOUNT_SCREEN_REF) },
                        onOpenAppSettings = {
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        },
                        onAskAgain = PanelAskAgainAltAction(controller),
                        typedLast = state.lastInputTyped,
                    )
                }
            }
        } else if (barShown) {
            // `onSizeChanged` comes before the inset and bottom padding, so the reported pixels
            // are the card row plus the navigation-bar inset plus `bottomInset`. That is the
            // distance from the window bottom to the top of the bar.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .onSizeChanged { onBarHeightChanged(it.height) }
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = bottomInset),
            ) {
                // The first padding is a margin outside the white card; the second pads the
                // content inside it. `heightIn(min = 56.dp)` counts the 6dp margins, so the white
                // card itself is at least 44dp tall.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .background(FlexColors.white, RoundedCornerShape(16.dp))
                        .pointerInput(Unit, TapNoopHandler)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (last.barWorking) BouncingDots() else MiniOrb()
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = last.barText,
                        modifier = Modifier.weight(1f),
                        color = FlexColors.grey900,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.rowSubtitle,
                    )
                    // While an undo runs, the button shows a fixed text and is disabled, so
                    // repeated taps cannot start a second undo.
                    last.barUndoLabel?.let { label ->
                        FlexTextButton(
                            text = if (last.barUndoing) "되돌리는 중이에요" else label,
                            onClick = UndoAction(controller),
                            enabled = !last.barUndoing,
                            contentColor = FlexColors.grey700,
                        )
                    }
                    FlexIconButton(icon = Icons.Rounded.KeyboardArrowUp, contentDescription = "펼치기", onClick = ExpandAction(controller))
                    FlexIconButton(icon = Icons.Rounded.Close, contentDescription = "닫기", onClick = CloseAction(controller))
                }
            }
        }
    }
}
