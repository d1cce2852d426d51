/*
 * Renders a bottom sheet where the user enters an API key for one AI provider and submits it,
 * either to log in or to replace a stored key. The key text, the feedback and the in-progress flag
 * all come from the host, and each edit, paste, submit, close and provider switch goes back to it
 * through callbacks. The only local state is the mode captured per provider and the show-key
 * toggle. Closing takes one of two paths: a user dismissal calls onCloseRequest and then onClosed
 * directly, while the host setting open to false passes onClosed to hideThen. A private KeyGuide
 * below the form lists the provider's numbered key-creation steps and a footnote.
 */
package com.velnerio.feature.settings.account

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.ui.title
import com.velnerio.core.ai.ui.userMessage
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens

/**
 * API 키 로그인 바텀시트.
 *  - [replacing]=true면 이미 등록된 키를 바꾸는 모드 — 헤더/버튼 문구만 바뀐다.
 *    값은 사업자별로 시트가 열릴 때 한 번 고정된다.
 *  - [onSwitchProvider]가 있으면 “다른 AI로 연결할게요” 보조 행위를 제공한다.
 *
 * 호스트는 [open]·[keyInput]·[feedback]과 각 콜백을 넘기고, [open]이 false가 되면
 * 시트를 접은 뒤 [onClosed]가 호출된다.
 */
@Composable
fun ApiKeyLoginSheet(
    provider: AiProvider,
    replacing: Boolean,
    open: Boolean,
    keyInput: String,
    feedback: LoginFeedback?,
    loggingIn: Boolean,
    onKeyInputChange: (String) -> Unit,
    onPaste: () -> Unit,
    onLogin: () -> Unit,
    onCloseRequest: () -> Unit,
    onClosed: () -> Unit,
    onSwitchProvider: (() -> Unit)? = null,
) {
    // 교체 모드 여부는 사업자가 바뀔 때만 다시 읽는다.
    val replacingAtOpen = remember(provider) { replacing }
    // The title and the primary button both read replacingAtOpen rather than replacing, so if the
    // host flips replacing while the same provider stays shown, the header and button wording keep
    // their opening mode.
    FlexBottomSheet(
        onDismissRequest = { onCloseRequest(); onClosed() },
        // 교체 모드는 화면 문구만 ‘교체’로 맞춘다.
        title = provider.displayName + if (replacingAtOpen) " 키 바꾸기" else " 로그인",
        subtitle = ProviderCopy.consoleName(provider) + "에서 만든 API 키를 붙여 넣어 주세요.",
    ) {
        // 시트가 접힌 뒤 실제로 닫힘을 마무리한다.
        LaunchedEffect(open) {
            // The effect restarts whenever open changes and acts only on false. If the sheet first
            // composes with open already false, it runs immediately. A dismissal by the user does
            // not pass through here, because onDismissRequest calls onClosed itself.
            if (!open) hideThen(onClosed)
        }
        // 눈 열림 여부는 사업자가 바뀌면 새로 가려서 열린다 — saveable로 회전에서도 유지.
        var peek by rememberSaveable(provider) { mutableStateOf(false) }

        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
        ) {
            // isError turns on only for a Failed result, not for EmptyKey. A format hint from
            // ApiKeyFormat takes the supporting-text slot whenever it is non-null, and the storage
            // note appears only when there is no hint. The Done action calls onLogin without
            // checking whether the key is blank, unlike the primary button below. Disabling the
            // field while loggingIn also blocks that action.
            FlexTextField(
                value = keyInput,
                onValueChange = onKeyInputChange,
                modifier = Modifier.fillMaxWidth(),
                label = "API 키",
                placeholder = ProviderCopy.keyPlaceholder(provider),
                leadingIcon = Icons.Rounded.Key,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(onDone = { onLogin() }),
                isError = feedback is LoginFeedback.Failed,
                supportingText = ApiKeyFormat.hint(provider, keyInput)
                    ?: "키는 이 휴대폰에만 암호화해서 저장돼요.",
                visualTransformation = if (peek) VisualTransformation.None else PasswordVisualTransformation('•'),
                enabled = !loggingIn,
                // 붙여넣기 — 키가 비었을 때만 제안.
                trailingIcon = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The check uses isEmpty while the login button uses isNotBlank, so a key
                        // of a single space hides this pill and still leaves login disabled.
                        if (keyInput.isEmpty()) {
                            FlexPillButton(
                                text = "붙여넣기",
                                onClick = onPaste,
                                style = FlexPillStyle.Blue,
                                enabled = !loggingIn,
                            )
                        }
                        // 키 가시화 버튼은 visualTransformation만 토글한다 — 입력 값은 그대로.
                        FlexIconButton(
                            icon = if (peek) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                            contentDescription = if (peek) "키 숨기기" else "키 보기",
                            onClick = { peek = !peek },
                            tint = FlexColors.grey500,
                            iconSize = 22.dp,
                        )
                    }
                },
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
            )
            // 로그인 피드백은 InfoBanner로 보여 준다. 입력이 비어 있으면 입력을 먼저 요구하고,
            // 실패는 Error 톤으로 오류 제목과 메시지를 보여 준다.
            AnimatedContent(
                targetState = feedback,
                // 등장/사라짐 애니메이션.
                transitionSpec = {
                    (fadeIn(tween(220)) + expandVertically(tween(220))) togetherWith
                        (fadeOut(tween(150)) + shrinkVertically(tween(220)))
                },
                label = "loginFeedback",
            ) { f ->
                when (f) {
                    // A zero-height full-width Spacer gives AnimatedContent something to expand
                    // from when feedback appears and to shrink into when it clears.
                    null -> Spacer(Modifier.fillMaxWidth())
                    // EmptyKey is matched by equality as a single value, while Failed is matched
                    // by type because it carries the error that title and userMessage turn into
                    // the banner text.
                    LoginFeedback.EmptyKey -> InfoBanner(
                        text = ProviderCopy.consoleName(provider) + "에서 만든 키를 복사해 붙여 넣어 주세요.",
                        modifier = Modifier.padding(top = 12.dp),
                        tone = BannerTone.Warning,
                        title = "API 키를 입력해 주세요",
                    )
                    is LoginFeedback.Failed -> InfoBanner(
                        text = userMessage(f.error),
                        modifier = Modifier.padding(top = 12.dp),
                        tone = BannerTone.Error,
                        title = title(f.error),
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // The branches are checked in order, so loggingIn wins over the mode. For example,
            // loggingIn = true with replacingAtOpen = true still shows the checking label.
            // Enablement depends only on a non-blank key, and the in-progress state is passed
            // through loading.
            FlexPrimaryButton(
                text = when {
                    loggingIn -> "확인 중…"
                    replacingAtOpen -> "키 바꾸기"
                    else -> "로그인"
                },
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                enabled = keyInput.isNotBlank(),
                loading = loggingIn,
            )

            // 서비스 선택 — 다른 AI로 연결. 로그인 중엔 비활성.
            if (onSwitchProvider != null) {
                // This takes the first enum entry, in declaration order, that differs from the
                // current provider. With entries [A, B] and provider A, the button offers B.
                val other = AiProvider.entries.first { it != provider }
                FlexTextButton(
                    text = "${other.displayName}로 연결할게요",
                    onClick = onSwitchProvider,
                    enabled = !loggingIn,
                    contentColor = FlexColors.grey600,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }

            // The gap before the guide is smaller when the switch button is shown, because that
            // button already adds space above the guide.
            Spacer(Modifier.height(if (onSwitchProvider != null) 8.dp else 20.dp))
            // The guide depends only on the provider, so it stays the same across feedback and
            // loading changes.
            KeyGuide(provider = provider)
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * 키 발급 가이드 — 접기/펼치기 없이 항상 보이는 콜아웃. 번호 붙은 단계와 각주를 보여 준다.
 */
@Composable
private fun KeyGuide(provider: AiProvider) {
    // Wrapping the guide in SelectionContainer lets the user select and copy step text, such as a
    // console name or menu path, with a long press.
    SelectionContainer {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(FlexColors.grey50, FlexShapeTokens.innerTile)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has a null contentDescription because the heading text next to it
                // already says what the callout is about.
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.HelpOutline,
                    contentDescription = null,
                    tint = FlexColors.blue500,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "키는 어디서 만드나요?",
                    style = MaterialTheme.typography.labelLarge,
                    color = FlexColors.blue600,
                )
            }
            // Steps are numbered one-based from their list index, so the first string shows 1. An
            // empty list renders only the heading and the footnote.
            ProviderCopy.keySteps(provider).forEachIndexed { i, step ->
                Row(verticalAlignment = Alignment.Top) {
                    // The fixed 22 dp circle, nudged down 1 dp, keeps each number badge aligned
                    // with the first line of its step text, since the row aligns to Top.
                    Box(
                        modifier = Modifier
                            .padding(top = 1.dp)
                            .size(22.dp)
                            .background(FlexColors.blue50, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "${i + 1}",
                            style = MaterialTheme.typography.labelMedium,
                            color = FlexColors.blue600,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) limits the step text to the width left after the badge and
                    // spacer, so a long step wraps under itself instead of pushing the row wider.
                    Text(
                        text = step,
                        style = MaterialTheme.typography.bodyMedium,
                        color = FlexColors.grey800,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The footnote comes last and is smaller and greyer than the steps, after the same 12
            // dp spacing used between steps.
            Text(
                text = ProviderCopy.keyFootnote(provider),
                style = MaterialTheme.typography.bodySmall,
                color = FlexColors.grey500,
            )
        }
    }
}
