/*
 * Renders the body of the assistant panel for each phase: listening, typing, thinking, answer and
 * error, plus a confirmation card. Each screen composable reads one AssistantPhase variant and
 * reports every user action through lambdas. The only state kept here is local UI state, such as
 * the typed field and the chosen example prompt. AnswerContent and ErrorContent both use
 * againLabel and againIcon with typedLast, so their "ask again" buttons offer the keyboard or the
 * mic to match how the last question was given. Most animations switch to snap or no transition
 * when rememberReducedMotion reports reduced motion.
 */
package com.velnerio.feature.assistant.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Hearing
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.FlexButtonSize
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.body
import com.velnerio.core.ui.theme.caption
import com.velnerio.core.ui.theme.headline
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.rowSubtitle
import com.velnerio.core.ui.theme.rowTitle
import com.velnerio.core.ui.theme.sectionTitle
import com.velnerio.feature.assistant.AssistantConfirm
import com.velnerio.feature.assistant.AssistantErrorKind
import com.velnerio.feature.assistant.AssistantPhase

/**
 * Height limit, in dp, below which TypingContent counts the window as short. For example, a
 * 420dp-tall screen with the keyboard showing uses the compact row, while a 700dp screen keeps the
 * separate voice button below the field.
 */
private const val SHORT_WINDOW_DP = 480

/**
 * Shows the listening screen. The headline shows the live partial transcript once something has
 * been heard, and a grey example prompt before that. Tapping the orb calls onStop, and the text
 * button switches to keyboard entry.
 */
@Composable
fun ListeningContent(
    phase: AssistantPhase.Listening,
    onStop: () -> Unit,
    onKeyboard: () -> Unit,
    examples: List<String> = VoiceAskDefaults.examples,
) {
    val reduced = rememberReducedMotion()
    // The example is picked once and survives recomposition and state restore. A new one is drawn
    // only when the examples list changes. random() throws on an empty list, so an empty argument
    // falls back to VoiceAskDefaults.examples.
    val example = rememberSaveable(examples) {
        examples.ifEmpty { VoiceAskDefaults.examples }.random()
    }
    // A partial made only of whitespace counts as nothing heard, so the example prompt stays
    // visible until real words arrive.
    val hasHeard = phase.partial.isNotBlank()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(top = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header text changes while the microphone permission check is still pending.
        Text(
            text = if (phase.waitingForPermission) "마이크 권한을 확인하고 있어요" else "듣고 있어요",
            style = MaterialTheme.typography.rowSubtitle,
            color = FlexColors.grey600,
        )

        // The orb is disabled while permission is pending, so onStop cannot fire before listening
        // has really started.
        ListeningOrb(
            level = phase.level,
            enabled = !phase.waitingForPermission,
            onClick = onStop,
        )

        // The grey-to-dark shift marks the change from example prompt to real transcript. Under
        // reduced motion the color jumps instead of fading.
        val transcriptColor by animateColorAsState(
            targetValue = if (hasHeard) FlexColors.grey900 else FlexColors.grey400,
            animationSpec = if (reduced) snap() else FlexMotion.stateTween(),
            label = "transcriptColor",
        )
        // The text is capped at four lines with an ellipsis so a long transcript cannot push the
        // controls off screen. The 30dp minimum height keeps the line from collapsing.
        // animateContentSize smooths the height as the partial grows. The polite live region lets
        // screen readers announce new words without interrupting.
        Text(
            text = if (hasHeard) phase.partial else example,
            style = MaterialTheme.typography.headline.koreanBalanced(),
            color = transcriptColor,
            textAlign = TextAlign.Center,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 30.dp)
                .animateContentSize(
                    animationSpec = if (reduced) snap() else tween(220),
                )
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
        Spacer(Modifier.height(8.dp))
        // The hint changes once speech is heard, pointing the user to the centre button to finish.
        Text(
            text = if (hasHeard) "다 말했으면 가운데 버튼을 눌러 주세요" else "말을 마치면 바로 찾아볼게요",
            style = MaterialTheme.typography.caption,
            color = FlexColors.grey500,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        FlexTextButton(
            text = "키보드로 입력",
            icon = Icons.Rounded.Keyboard,
            onClick = onKeyboard,
            contentColor = FlexColors.grey700,
        )
    }
}

/**
 * Shows the text-entry screen. The local field is seeded from draft, and every edit is mirrored to
 * onDraftChange. Send, either from the IME action or the round button, goes through submit(). The
 * mic action moves between the input row and a button below it depending on window height and
 * keyboard visibility.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TypingContent(
    draft: String,
    onDraftChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onVoice: () -> Unit,
) {
    // This is remembered without a key, so draft only seeds the first composition. Later changes
    // to the draft parameter do not reset what the user is editing. The cursor starts at the end:
    // a draft of "abc" gives TextRange(3).
    var field by remember { mutableStateOf(TextFieldValue(draft, TextRange(draft.length))) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val canSend = field.text.isNotBlank()

    // The non-blank check is repeated here because the IME Send action reaches this function even
    // when the send button is disabled. The keyboard is hidden and focus cleared before onSubmit.
    // The text is passed untrimmed.
    fun submit() {
        if (field.text.isNotBlank()) {
            keyboardController?.hide()
            focusManager.clearFocus()
            onSubmit(field.text)
        }
    }

    // Runs once when this content enters composition, focusing the field and raising the keyboard.
    // runCatching keeps a failed focus request from crashing the effect, and the keyboard is still
    // asked to show.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
        keyboardController?.show()
    }

    // On a short window with the keyboard up, the mic moves into the input row.
    val compact = WindowInsets.isImeVisible &&
        LocalConfiguration.current.screenHeightDp < SHORT_WINDOW_DP

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both the local value, which holds the selection, and the plain text sent upstream
            // are updated on every edit.
            FlexTextField(
                value = field,
                onValueChange = { field = it; onDraftChange(it.text) },
                placeholder = "무엇을 찾아볼까요?",
                imeAction = ImeAction.Send,
                keyboardActions = KeyboardActions(onSend = { submit() }),
                singleLine = true,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
            )
            // In compact mode the mic icon sits between the field and send. Otherwise an 8dp
            // spacer takes its place, and the mic becomes the text button below the row.
            if (compact) {
                FlexIconButton(
                    icon = Icons.Rounded.Mic,
                    contentDescription = "말로 하기",
                    onClick = onVoice,
                    tint = FlexColors.blue500,
                )
            } else {
                Spacer(Modifier.width(8.dp))
            }
            // The send circle fades between blue and light grey as the field gains or loses
            // non-blank text.
            val sendColor by animateColorAsState(
                targetValue = if (canSend) FlexColors.blue500 else FlexColors.grey200,
                animationSpec = FlexMotion.stateTween(150),
                label = "sendColor",
            )
            // The icon has no description of its own, so the Box carries the accessibility label.
            // The click is disabled whenever canSend is false.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .semantics { contentDescription = "보내기" }
                    .flexClickable(
                        onClick = ::submit,
                        enabled = canSend,
                        shape = CircleShape,
                        pressedScale = 0.9f,
                        overlayAlpha = 0.14f,
                    )
                    .background(sendColor),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.ArrowUpward,
                    contentDescription = null,
                    tint = FlexColors.white,
                    modifier = Modifier.size(22.dp),
                )
            }
        }
        // The voice switch appears under the row only when it is not already inside the row.
        if (!compact) {
            Spacer(Modifier.height(12.dp))
            FlexTextButton(
                text = "말로 하기",
                icon = Icons.Rounded.Mic,
                onClick = onVoice,
            )
        }
    }
}

/**
 * Shows the thinking screen: the quoted question, animated dots with the current step text, and
 * two placeholder result cards.
 */
@Composable
fun ThinkingContent(phase: AssistantPhase.Thinking) {
    val reduced = rememberReducedMotion()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The question is trimmed, wrapped in quotes by quoted(), and capped at three lines.
        Text(
            text = quoted(phase.question),
            style = MaterialTheme.typography.rowTitle.koreanWrap(),
            color = FlexColors.grey900,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            BouncingDots()
            Spacer(Modifier.width(10.dp))
            // Each new step string fades in after a 60ms delay while the old one fades out over
            // 150ms. Under reduced motion the swap is instant. The live region announces each
            // step.
            AnimatedContent(
                targetState = phase.step,
                transitionSpec = {
                    if (reduced) EnterTransition.None togetherWith ExitTransition.None
                    else fadeIn(tween(220, delayMillis = 60)) togetherWith fadeOut(tween(150))
                },
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                label = "thinkingStep",
            ) { step -> Text(text = step) }
        }
        Spacer(Modifier.height(20.dp))
        ResultCardSkeleton()
        Spacer(Modifier.height(8.dp))
        // The second placeholder is inset 40dp at the end, so the two skeleton rows differ in
        // width.
        ResultCardSkeleton(Modifier.padding(end = 40.dp))
    }
}

/**
 * Shows an answer. The upper column scrolls and holds the question, the answer text, result cards,
 * an optional confirm card and an optional undo action. Below it, a fixed action row offers "ask
 * again" and, when available, opening the related screen.
 */
@Composable
fun AnswerContent(
    phase: AssistantPhase.Answer,
    screenIsOpen: Boolean,
    onOpenTarget: (String) -> Unit,
    onOpenScreen: () -> Unit,
    onListen: () -> Unit,
    typedLast: Boolean = false,
    onUndo: () -> Unit = {},
    onConfirm: () -> Unit = {},
    onDismissConfirm: () -> Unit = {},
) {
    val answer = phase.answer
    // The screen button appears only when the answer names a screen and that screen is not already
    // open. If screenIsOpen is true, only the full-width blue ask-again button remains.
    val hasScreenAction = answer.show != null && !screenIsOpen
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the scrolling part the remaining height, so the action row below stays
        // pinned at the bottom however long the answer is.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = quoted(answer.question),
                style = MaterialTheme.typography.caption,
                color = FlexColors.grey500,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            RevealingText(
                text = answer.text,
                key = answer.id,
                style = MaterialTheme.typography.sectionTitle.koreanWrap(),
                color = FlexColors.grey900,
            )

            if (answer.cards.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The click lambda is remembered per callback and target, so it stays the same
                    // object across recompositions. appearAnimation indices start at 2. With three
                    // cards the cards get 2, 3 and 4, and the confirm card and undo button both
                    // get 5. Keys combine the answer id with the card ref.
                    answer.cards.forEachIndexed { index, target ->
                        AssistantResultCard(
                            target = target,
                            onClick = remember(onOpenTarget, target) { { onOpenTarget(target.ref) } },
                            modifier = Modifier.appearAnimation(
                                index = index + 2,
                                key = "${answer.id}:${target.ref}",
                            ),
                        )
                    }
                }
            }

            val confirm = answer.confirm
            if (confirm != null) {
                // The gap is larger when no cards come before it, so the confirm card does not sit
                // tight under the answer text.
                Spacer(Modifier.height(if (answer.cards.isEmpty()) 16.dp else 8.dp))
                ConfirmCard(
                    confirm = confirm,
                    busy = phase.confirming,
                    onConfirm = onConfirm,
                    onDismiss = onDismissConfirm,
                    modifier = Modifier.appearAnimation(
                        index = answer.cards.size + 2,
                        key = "${answer.id}:confirm",
                    ),
                )
            }

            val undo = answer.undo
            if (undo != null) {
                Spacer(Modifier.height(if (answer.cards.isEmpty()) 12.dp else 4.dp))
                // While an undo is running, the label changes and the button is disabled, so
                // onUndo cannot be triggered twice.
                FlexTextButton(
                    text = if (phase.undoing) "되돌리는 중이에요" else undo.label,
                    onClick = onUndo,
                    icon = Icons.AutoMirrored.Rounded.Undo,
                    enabled = !phase.undoing,
                    contentColor = FlexColors.grey700,
                    modifier = Modifier.appearAnimation(
                        index = answer.cards.size + 2,
                        key = "${answer.id}:undo",
                    ),
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (hasScreenAction) {
                FlexSecondaryButton(
                    text = againLabel(typedLast),
                    icon = againIcon(typedLast),
                    onClick = onListen,
                    modifier = Modifier.weight(1f),
                )
                // The accessibility description puts the screen label before the visible text.
                // trim() drops the leading space left when the label is blank.
                val showLabel = answer.show.label
                FlexPrimaryButton(
                    text = "화면 보기",
                    icon = Icons.AutoMirrored.Rounded.ArrowForward,
                    onClick = onOpenScreen,
                    modifier = Modifier
                        .weight(1f)
                        .semantics {
                            contentDescription = "$showLabel 화면 보기".trim()
                        },
                )
            } else {
                // When it stands alone, the ask-again button takes blue colors so it reads as the
                // main action.
                FlexSecondaryButton(
                    text = againLabel(typedLast),
                    icon = againIcon(typedLast),
                    onClick = onListen,
                    modifier = Modifier.weight(1f),
                    contentColor = FlexColors.blue600,
                    containerColor = FlexColors.blue50,
                )
            }
        }
    }
}

/**
 * Shows a pending action that needs the user's approval. The title, an optional body and, for
 * destructive actions, a no-undo warning sit above a dismiss button and a confirm button. While
 * busy, both buttons are disabled and the confirm button shows loading.
 */
@Composable
fun ConfirmCard(
    confirm: AssistantConfirm,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(FlexColors.grey50, RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The texts are merged into one semantics node so a screen reader announces the whole
        // request as a single update.
        Column(
            modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        ) {
            Text(
                text = confirm.title,
                style = MaterialTheme.typography.rowTitle.koreanWrap(),
                color = FlexColors.grey900,
            )
            // A blank body is skipped together with its spacer, so no empty gap is left.
            if (confirm.body.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = confirm.body,
                    style = MaterialTheme.typography.body.koreanWrap(),
                    color = FlexColors.grey600,
                )
            }
            // Destructive actions add a warning that there is no undo, and they turn the confirm
            // button red with white content.
            if (confirm.destructive) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "누르면 바로 처리돼요. 되돌리기는 없어요.",
                    style = MaterialTheme.typography.caption.koreanWrap(),
                    color = FlexColors.grey500,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FlexSecondaryButton(
                text = "그만두기",
                onClick = onDismiss,
                enabled = !busy,
                containerColor = FlexColors.grey100,
                modifier = Modifier.weight(1f),
                size = FlexButtonSize.Medium,
            )
            FlexPrimaryButton(
                text = confirm.confirmLabel,
                onClick = onConfirm,
                enabled = !busy,
                loading = busy,
                containerColor = if (confirm.destructive) FlexColors.red500
                else MaterialTheme.colorScheme.primary,
                contentColor = if (confirm.destructive) Color.White
                else MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier.weight(1f),
                size = FlexButtonSize.Medium,
            )
        }
    }
}

/**
 * Shows an error with an icon, a title and a message, then picks buttons by phase.kind. onAskAgain
 * falls back to onListen. typedLast changes the ask-again wording and icon, and in the retryable
 * case it also decides whether a keyboard link is added.
 */
@Composable
fun ErrorContent(
    phase: AssistantPhase.Error,
    onListen: () -> Unit,
    onRetry: () -> Unit,
    onKeyboard: () -> Unit,
    onOpenAiAccount: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onAskAgain: () -> Unit = onListen,
    typedLast: Boolean = false,
) {
    // Shared grey keyboard link, reused by the speech-error and retryable branches.
    val keyboardButton: @Composable () -> Unit = {
        FlexTextButton(
            text = "키보드로 입력",
            icon = Icons.Rounded.Keyboard,
            onClick = onKeyboard,
            contentColor = FlexColors.grey700,
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(FlexColors.orange50, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                phase.kind.icon(),
                contentDescription = null,
                tint = FlexColors.orange500,
                modifier = Modifier.size(28.dp),
            )
        }
        Spacer(Modifier.height(16.dp))
        // Merged, polite semantics announce the title and message together when the error appears.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        ) {
            Text(
                text = phase.title,
                style = MaterialTheme.typography.rowTitle.koreanBalanced(),
                color = FlexColors.grey900,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = phase.message,
                style = MaterialTheme.typography.body.koreanBalanced(),
                color = FlexColors.grey600,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(24.dp))

        when (phase.kind) {
            // Ordinary speech failures make speaking again the main action, with the keyboard link
            // as a fallback.
            AssistantErrorKind.NoMatch,
            AssistantErrorKind.SpeechNetwork,
            AssistantErrorKind.SpeechOther -> {
                FlexPrimaryButton(
                    text = "다시 말하기",
                    icon = Icons.Rounded.Mic,
                    onClick = onListen,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                keyboardButton()
            }

            // After repeated no-matches, the keyboard and voice get equal-sized buttons, and the
            // keyboard is placed on the secondary side.
            AssistantErrorKind.NoMatchRepeated -> ButtonPair(
                secondary = "키보드로 입력" to onKeyboard,
                secondaryIcon = Icons.Rounded.Keyboard,
                primary = "다시 말하기" to onListen,
                primaryIcon = Icons.Rounded.Mic,
            )

            // When speech recognition is unavailable, the keyboard is the only way forward, so no
            // voice option is shown.
            AssistantErrorKind.SpeechUnavailable -> FlexPrimaryButton(
                text = "키보드로 입력",
                icon = Icons.Rounded.Keyboard,
                onClick = onKeyboard,
                modifier = Modifier.fillMaxWidth(),
            )

            // Opening app settings is the main action, and the keyboard is the alternative. The
            // extra voice link lets the user try again after granting permission elsewhere.
            AssistantErrorKind.MicPermission -> {
                ButtonPair(
                    secondary = "키보드로 입력" to onKeyboard,
                    secondaryIcon = Icons.Rounded.Keyboard,
                    primary = "설정에서 허용" to onOpenAppSettings,
                    primaryIcon = Icons.Rounded.Settings,
                )
                Spacer(Modifier.height(8.dp))
                FlexTextButton(
                    text = "다시 말하기",
                    icon = Icons.Rounded.Mic,
                    onClick = onListen,
                    contentColor = FlexColors.grey700,
                )
            }

            // Both AI account kinds send the primary button to onOpenAiAccount. Only the label and
            // icon differ from the ServerAi branch.
            AssistantErrorKind.AiAccount -> ButtonPair(
                secondary = againLabel(typedLast) to onAskAgain,
                secondaryIcon = againIcon(typedLast),
                primary = "AI 계정 연결" to onOpenAiAccount,
                primaryIcon = Icons.Rounded.Key,
            )

            AssistantErrorKind.ServerAi -> ButtonPair(
                secondary = againLabel(typedLast) to onAskAgain,
                secondaryIcon = againIcon(typedLast),
                primary = "AI 설정" to onOpenAiAccount,
                primaryIcon = Icons.Rounded.Settings,
            )

            // The only option shown here is asking again, with no retry of the same request.
            AssistantErrorKind.ServerStop -> FlexPrimaryButton(
                text = againLabel(typedLast),
                icon = againIcon(typedLast),
                onClick = onAskAgain,
                modifier = Modifier.fillMaxWidth(),
            )

            // "Retry" is offered only when the phase still holds a question to resend. Otherwise
            // only ask-again is shown. The keyboard link is left out when typedLast is true,
            // because the ask-again button already opens the keyboard.
            AssistantErrorKind.AiRetryable -> {
                if (phase.question != null) {
                    ButtonPair(
                        secondary = againLabel(typedLast) to onAskAgain,
                        secondaryIcon = againIcon(typedLast),
                        primary = "다시 시도" to onRetry,
                        primaryIcon = Icons.Rounded.Refresh,
                    )
                } else {
                    FlexPrimaryButton(
                        text = againLabel(typedLast),
                        icon = againIcon(typedLast),
                        onClick = onAskAgain,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (!typedLast) {
                    Spacer(Modifier.height(8.dp))
                    keyboardButton()
                }
            }
        }
    }
}

/**
 * Two equal-width Large buttons in a row, with the secondary action on the left and the primary on
 * the right. Each Pair carries a label and its callback.
 */
@Composable
private fun ButtonPair(
    secondary: Pair<String, () -> Unit>,
    secondaryIcon: ImageVector,
    primary: Pair<String, () -> Unit>,
    primaryIcon: ImageVector,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FlexSecondaryButton(
            text = secondary.first,
            icon = secondaryIcon,
            onClick = secondary.second,
            modifier = Modifier.weight(1f),
            size = FlexButtonSize.Large,
        )
        FlexPrimaryButton(
            text = primary.first,
            icon = primaryIcon,
            onClick = primary.second,
            modifier = Modifier.weight(1f),
            size = FlexButtonSize.Large,
        )
    }
}

/**
 * Because this is a when expression, the compiler requires every AssistantErrorKind to be mapped,
 * so a new kind fails to build until it gets an icon. AiAccount and ServerAi share the key icon.
 */
private fun AssistantErrorKind.icon(): ImageVector = when (this) {
    AssistantErrorKind.NoMatch, AssistantErrorKind.NoMatchRepeated -> Icons.Rounded.Hearing
    AssistantErrorKind.SpeechNetwork -> Icons.Rounded.WifiOff
    AssistantErrorKind.SpeechOther -> Icons.Rounded.ErrorOutline
    AssistantErrorKind.SpeechUnavailable, AssistantErrorKind.MicPermission -> Icons.Rounded.MicOff
    AssistantErrorKind.AiAccount -> Icons.Rounded.Key
    AssistantErrorKind.ServerAi -> Icons.Rounded.Key
    AssistantErrorKind.ServerStop -> Icons.Rounded.HourglassTop
    AssistantErrorKind.AiRetryable -> Icons.Rounded.CloudOff
}

/**
 * Trims the text before adding curly quotes, so "  hi " becomes “hi”.
 */
fun quoted(text: String): String = "“${text.trim()}”"

/**
 * typedLast true gives the "type again" wording, and false gives the "speak again" wording used
 * for voice.
 */
fun againLabel(typedLast: Boolean): String = if (typedLast) "다시 입력하기" else "다시 말하기"

/**
 * Icon to match againLabel: the keyboard when the last question was typed, the mic otherwise.
 */
fun againIcon(typedLast: Boolean): ImageVector =
    if (typedLast) Icons.Rounded.Keyboard else Icons.Rounded.Mic
