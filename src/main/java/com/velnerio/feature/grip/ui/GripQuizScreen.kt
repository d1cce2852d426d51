/*
 * Runs the grip recommendation quiz as one screen whose state comes from GripQuizViewModel and
 * whose navigation is driven by local helper functions. A tap on an option goes through onSelect
 * to the view model's select. On auto-advance questions it also starts a delayed, cancellable job
 * that calls goNext. The forward button calls goNext directly. The back arrow and system back call
 * goBack, and both helpers cancel any pending job first. The question page, option cards and
 * selection indicator are stateless: they get selection from the answers and report taps back up
 * through callbacks.
 */
package com.velnerio.feature.grip.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.performSuccessHaptic
import com.velnerio.core.ui.components.screenHorizontalPadding
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.feature.grip.domain.GripAnswers

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Milliseconds between an answer that completes an auto-advance question and the move to the next
 * question; any further tap or navigation in this window cancels the move.
 */
private const val AUTO_ADVANCE_DELAY_MS = 340L

/**
 * 그립 추천 퀴즈 화면. 마지막 문항까지 답하면 [onFinished]로 [GripAnswers]를 넘기고,
 * 첫 문항에서 되돌아가거나 그만두면 [onExit].
 */
@Composable
fun GripQuizScreen(
    onExit: () -> Unit,
    onFinished: (GripAnswers) -> Unit,
) {
    // The factory lambda gets a SavedStateHandle from the creation extras of the owning
    // ViewModelStoreOwner, so the same view model is returned across recompositions and
    // configuration changes.
    val quizViewModel: GripQuizViewModel = viewModel { GripQuizViewModel(createSavedStateHandle()) }
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED; while the
    // screen is hidden, state keeps its last value.
    val state by quizViewModel.state.collectAsStateWithLifecycle()
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val reducedMotion = rememberReducedMotion()
    val pagePadding = screenHorizontalPadding()
    // 자동 넘김 문항에서 답한 뒤 다음 문항으로 넘기기까지 대기 중인 작업.
    val advanceJob = remember { mutableStateOf<Job?>(null) }
    // This is rememberSaveable so an open exit confirmation sheet survives configuration changes,
    // unlike advanceJob, which stays in plain remember.
    val confirmExit = rememberSaveable { mutableStateOf(false) }

    // Cancels and forgets the pending auto-advance. Every navigation path calls it first, so a
    // delayed goNext cannot fire after the user has already moved.
    fun cancelPending() {
        advanceJob.value?.cancel()
        advanceJob.value = null
    }

    // next() returns non-null answers only when the quiz is complete; a null result means the view
    // model handled the step itself and the screen just recomposes from the new state.
    fun goNext() {
        cancelPending()
        val finished = quizViewModel.next()
        if (finished != null) {
            haptic.performSuccessHaptic()
            onFinished(finished)
        }
    }

    // back() returns false when there is no earlier question, and that case leaves the quiz
    // through onExit.
    fun goBack() {
        cancelPending()
        if (!quizViewModel.back()) onExit()
    }

    // 현재 문항에 대한 선택만 반영한다. 자동 넘김 문항이 답으로 채워지면 잠시 뒤 다음으로 넘기되,
    // 그 사이 문항이 바뀌었으면 넘기지 않는다.
    fun onSelect(id: GripQuestionId, value: Enum<*>) {
        // The id is captured before selecting because a page that is still animating out stays
        // clickable; taps carrying another question's id are dropped.
        val before = quizViewModel.state.value.question.id
        if (id == before) {
            quizViewModel.select(value)
            // Any pending move is cancelled after each selection, so a second tap within the delay
            // restarts the wait. A tap that clears the answer leaves isAnswered false, so no new
            // move is scheduled.
            cancelPending()
            val after = quizViewModel.state.value
            // The conditions are checked on the state after select: the question must
            // auto-advance, still be the same question, and now count as answered.
            if (after.question.autoAdvance && after.question.id == before && after.isAnswered) {
                advanceJob.value = scope.launch {
                    delay(AUTO_ADVANCE_DELAY_MS)
                    // The id is checked again after the delay, so the job does nothing if the
                    // question changed by a path that did not cancel it.
                    if (quizViewModel.state.value.question.id == before) goNext()
                }
            }
        }
    }

    // System back is only intercepted after the first question. On the first question it falls
    // through to the enclosing back handling, while the top bar arrow still reaches onExit through
    // goBack.
    BackHandler(enabled = !state.isFirst) { goBack() }

    val stepCount = state.steps.size
    // Skip applies only to an optional, unanswered question that is not the last one; answering it
    // turns the button back into a normal next.
    val showSkip = !state.isLast && state.question.optional && !state.isAnswered
    // The last question always shows the results label, even when it is optional and unanswered,
    // because isLast is checked before showSkip.
    val forwardLabel = when {
        state.isLast -> "추천 결과 보기"
        showSkip -> "건너뛰기"
        else -> "다음"
    }

    Scaffold(
        containerColor = GripFlowColor,
        contentWindowInsets = FlexWindowInsets.systemBars,
        topBar = {
            FlexTopBar(
                title = "그립 추천",
                onBack = { goBack() },
                containerColor = GripFlowColor,
            ) {
                // On the first question, closing exits at once. Later questions ask for
                // confirmation first, because exiting discards the answers chosen so far.
                FlexIconButton(
                    FlexIcons.close,
                    "추천 그만하기",
                    onClick = {
                        if (state.isFirst) {
                            onExit()
                        } else {
                            confirmExit.value = true
                        }
                    },
                )
            }
        },
        bottomBar = {
            FlexBottomActionBar(containerColor = GripFlowColor) {
                // The skip button is never disabled. The primary button is gated by canProceed, so
                // a required question blocks the forward move until it is answered.
                if (showSkip) {
                    FlexSecondaryButton(
                        text = forwardLabel,
                        onClick = { goNext() },
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    FlexPrimaryButton(
                        text = forwardLabel,
                        onClick = { goNext() },
                        modifier = Modifier.weight(1f),
                        enabled = state.canProceed,
                    )
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .contentMaxWidth(),
        ) {
            // The progress bar gets safeIndex rather than a raw index, paired with the number of
            // steps.
            QuizProgressBar(
                current = state.safeIndex,
                total = stepCount,
                modifier = Modifier.padding(start = pagePadding, top = 4.dp, end = pagePadding, bottom = 4.dp),
            )
            // contentKey uses the question id, so only a change of question triggers the slide. A
            // new question object with the same id keeps the current page in place. Each page
            // reads answers from the latest state, not from the frozen target.
            AnimatedContent(
                targetState = state.question,
                transitionSpec = {
                    if (reducedMotion) {
                        EnterTransition.None togetherWith ExitTransition.None
                    } else {
                        // A direction of zero counts as forward. For a 400 px wide page going
                        // forward, the new page enters from +100 px and the old one leaves toward
                        // -40 px. Backward flips both signs. SizeTransform without clipping lets
                        // pages draw outside the bounds while sizes change.
                        val direction = if (state.direction >= 0) 1 else -1
                        (slideInHorizontally(tween(300, easing = FlexMotion.emphasizedDecelerate)) { direction * it / 4 } +
                            fadeIn(tween(220))) togetherWith
                            (slideOutHorizontally(tween(300, easing = FlexMotion.emphasizedDecelerate)) { -direction * it / 10 } +
                                fadeOut(tween(150))) using SizeTransform(clip = false)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentKey = { it.id },
                label = "gripQuestion",
            ) { question ->
                QuestionPage(
                    question = question,
                    answers = state.answers,
                    pagePadding = pagePadding,
                    onSelect = ::onSelect,
                )
            }
        }
    }

    // Confirming closes the sheet and cancels any pending auto-advance before exiting, so goNext
    // cannot run after onExit.
    if (confirmExit.value) {
        FlexConfirmSheet(
            title = "추천을 그만할까요?",
            message = "지금까지 고른 답변은 사라져요.",
            confirmText = "그만하기",
            onConfirm = {
                confirmExit.value = false
                cancelPending()
                onExit()
            },
            onDismiss = { confirmExit.value = false },
            dismissText = "계속하기",
            destructive = true,
        )
    }
}

/**
 * Lays out one question as a header line of point text and badges, then the title, helper text and
 * option cards. The whole page scrolls vertically, so long option lists fit on small screens.
 */
@Composable
private fun QuestionPage(
    question: GripQuestion,
    answers: GripAnswers,
    pagePadding: Dp,
    onSelect: (GripQuestionId, Enum<*>) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = pagePadding)
            .padding(top = 20.dp, bottom = 24.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // align is scoped to FlowRow's row, so the label and badges are centred vertically
            // within each wrapped line.
            val centered = Modifier.align(Alignment.CenterVertically)
            Text(
                text = question.point,
                style = MaterialTheme.typography.labelLarge,
                color = FlexColors.blue500,
                modifier = centered,
            )
            if (question.multiSelect) {
                FlexBadge(text = "여러 개 선택", modifier = centered)
            }
            if (question.optional) {
                FlexBadge(
                    text = "선택 사항",
                    modifier = centered,
                    containerColor = FlexColors.grey100,
                    contentColor = FlexColors.grey600,
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // Marking the title as a heading lets screen readers jump straight to each question.
        Text(
            text = question.title,
            style = FlexV3.pageTitle,
            color = FlexColors.grey900,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = question.helper,
            style = MaterialTheme.typography.bodyLarge,
            color = FlexColors.grey600,
        )
        Spacer(Modifier.height(28.dp))

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            question.options.forEachIndexed { index, option ->
                val value = option.value
                // Selection is derived from the shared answers for every option on each
                // recomposition; the card holds no selection state of its own.
                val selected = GripQuestions.isSelected(answers, question, value)
                // The click passes this page's question id, which onSelect compares with the
                // current question to drop taps from an outgoing page.
                GripOptionCard(
                    option = option,
                    selected = selected,
                    multiSelect = question.multiSelect,
                    onClick = { onSelect(question.id, option.value) },
                    modifier = Modifier.appearAnimation(index, "${question.id}_$value"),
                )
            }
        }
    }
}

/**
 * Draws one answer option. Five colours animate over 150 ms between the selected and unselected
 * looks, covering the card background, border, icon tile, tile content and title.
 */
@Composable
private fun GripOptionCard(
    option: GripOption<*>,
    selected: Boolean,
    multiSelect: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bg by animateColorAsState(
        if (selected) FlexColors.blue50 else FlexColors.grey100,
        tween(150),
        label = "optionBg",
    )
    val border by animateColorAsState(
        if (selected) FlexColors.blue500 else Color.Transparent,
        tween(150),
        label = "optionBorder",
    )
    val tileBg by animateColorAsState(
        if (selected) FlexColors.blue500 else FlexColors.white,
        tween(150),
        label = "optionTile",
    )
    val tileContent by animateColorAsState(
        if (selected) FlexColors.white else FlexColors.blue500,
        tween(150),
        label = "optionTileContent",
    )
    val titleColor by animateColorAsState(
        if (selected) FlexColors.blue600 else FlexColors.grey900,
        tween(150),
        label = "optionTitle",
    )
    val shape = GripOptionShape

    // flexClickable comes before background and border, so those draw inside the clickable area.
    // heightIn comes before padding, so the 80 dp minimum includes the padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .flexClickable(
                onClick,
                true,
                shape = shape,
                role = if (multiSelect) Role.Checkbox else Role.RadioButton,
            )
            .semantics {
                // Accessibility semantics follow the role. Multi-select cards report a checkbox
                // on/off state, while single-select cards report selected like a radio button.
                if (multiSelect) {
                    toggleableState = ToggleableState(selected)
                } else {
                    this.selected = selected
                }
            }
            .background(bg, shape)
            .border(2.dp, border, shape)
            .heightIn(min = 80.dp)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(tileBg, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Vector art scales its 24 dp base size by art.scale. Thickness art uses the tile
            // background as its groove colour, so grooves stay blended with the tile as it
            // animates.
            when (val art = option.art) {
                is GripOptionArt.Vector -> Icon(
                    art.icon,
                    contentDescription = null,
                    tint = tileContent,
                    modifier = Modifier.size(24.dp * art.scale),
                )
                is GripOptionArt.Thickness -> GripThicknessGlyph(
                    kind = art.kind,
                    color = tileContent,
                    accent = if (selected) FlexColors.blue200 else FlexColors.orange500,
                    groove = tileBg,
                )
            }
        }

        Spacer(Modifier.width(16.dp))
        // The weighted text column takes the remaining width, which keeps the selection indicator
        // pinned to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = option.title,
                style = MaterialTheme.typography.titleMedium,
                color = titleColor,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = option.subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = FlexColors.grey600,
            )
        }

        Spacer(Modifier.width(12.dp))
        // The indicator gets the same selected and multiSelect values as the card, so its shape
        // and fill stay in step with the card's semantics.
        SelectionIndicator(selected = selected, multiSelect = multiSelect)
    }
}

/**
 * A rounded square marks multi-select and a circle marks single-select, matching the checkbox and
 * radio roles given to the card.
 */
@Composable
private fun SelectionIndicator(selected: Boolean, multiSelect: Boolean) {
    val shape = if (multiSelect) RoundedCornerShape(8.dp) else CircleShape
    val bg by animateColorAsState(
        if (selected) FlexColors.blue500 else Color.Transparent,
        tween(150),
        label = "indicatorFill",
    )
    val border by animateColorAsState(
        if (selected) FlexColors.blue500 else FlexColors.grey300,
        tween(150),
        label = "indicatorOutline",
    )
    Box(
        modifier = Modifier
            .size(26.dp)
            .background(bg, shape)
            .border(2.dp, border, shape),
        contentAlignment = Alignment.Center,
    ) {
        // 선택 체크는 스케일 팝으로 나타나고 작게 줄며 사라진다.
        AnimatedVisibility(
            visible = selected,
            enter = scaleIn(FlexMotion.popSpring(), initialScale = 0.4f) + fadeIn(tween(150)),
            exit = scaleOut(tween(100), targetScale = 0.6f) + fadeOut(tween(100)),
            label = "indicatorCheck",
        ) {
            // The check icon has no content description because the card's semantics already
            // announce the selection state.
            Icon(
                imageVector = FlexIcons.check,
                contentDescription = null,
                tint = FlexColors.white,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
