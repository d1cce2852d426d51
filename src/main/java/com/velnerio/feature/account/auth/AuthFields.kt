/*
 * Shared building blocks for the sign-in and sign-up steps. The keyboard helpers return callbacks
 * that hide the soft keyboard and clear focus; they are remembered, so the same lambda is reused
 * while their inputs stay the same. Each field wraps FlexTextField with a label, keyboard type,
 * IME action and an autofill content type set through semantics. PasswordRules and StepBars show
 * progress: which password rules are met and how far signup has gone.
 */
package com.velnerio.feature.account.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.theme.FlexColors

/** The primary button of an auth step: its text, whether it may be pressed, and what it does. */
internal data class BottomAction(val text: String, val enabled: Boolean, val onClick: () -> Unit)

/** Hides the soft keyboard and drops focus. */
@Composable
fun rememberHideKeyboard(): () -> Unit {
    /**
     * Both values come from composition locals. The keyboard controller can be null, hence the
     * null-safe hide.
     */
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    /**
     * Keyed on both values, so a new controller or focus manager gives a new lambda. Otherwise the
     * same lambda is returned on each recomposition.
     */
    return remember(keyboard, focus) { { keyboard?.hide(); focus.clearFocus() } }
}

/** [onClick] that first hides the keyboard. */
@Composable
fun rememberHidingClick(onClick: () -> Unit): () -> Unit {
    val hide = rememberHideKeyboard()
    // onClick is also a key, so a caller that passes a new lambda on each recomposition gets a new
    // wrapped lambda each time.
    return remember(hide, onClick) { { hide(); onClick() } }
}

/**
 * forSignup tells autofill whether a new username is being chosen or an existing one is entered.
 * The Ascii keyboard and the Next action move the user on to the following field.
 */
@Composable
fun LoginIdField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    forSignup: Boolean = false,
    isError: Boolean = false,
    supporting: String? = null,
) {
    FlexTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.semantics { contentType = if (forSignup) ContentType.NewUsername else ContentType.Username },
        label = "아이디",
        keyboardType = KeyboardType.Ascii,
        imeAction = ImeAction.Next,
        isError = isError,
        supportingText = supporting,
    )
}

/** A password field with a show/hide button. [newPassword] marks a password being made. */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "비밀번호",
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    isError: Boolean = false,
    supporting: String? = null,
    newPassword: Boolean = false,
) {
    // rememberSaveable keeps the show or hide choice across configuration changes. The field
    // starts masked each time it enters composition.
    var shown by rememberSaveable { mutableStateOf(false) }
    // The trailing button flips shown. VisualTransformation.None then shows the text as typed, and
    // PasswordVisualTransformation masks it. The icon and spoken description always offer the
    // opposite action.
    FlexTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.semantics { contentType = if (newPassword) ContentType.NewPassword else ContentType.Password },
        label = label,
        keyboardType = KeyboardType.Password,
        imeAction = imeAction,
        keyboardActions = keyboardActions,
        isError = isError,
        supportingText = supporting,
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            FlexIconButton(
                icon = if (shown) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                contentDescription = if (shown) "비밀번호 숨기기" else "비밀번호 보기",
                onClick = { shown = !shown },
                tint = FlexColors.grey500,
            )
        },
    )
}

/** Mobile number, digits only. */
@Composable
fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Next,
) {
    // The phone keyboard and the placeholder only guide the user. Nothing here filters input, so
    // onValueChange receives whatever is typed.
    FlexTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.semantics { contentType = ContentType.PhoneNumber },
        label = "휴대폰 번호",
        placeholder = "01012345678",
        keyboardType = KeyboardType.Phone,
        imeAction = imeAction,
    )
}

/** Date of birth as eight digits (yyyyMMdd). */
@Composable
fun BirthDateField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // NumberPassword asks for a digit keypad, and ImeAction.Done with keyboardActions lets the
    // caller submit from the keyboard. The eight-digit rule is only stated in the supporting text,
    // not enforced here.
    FlexTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.semantics { contentType = ContentType.BirthDateFull },
        label = "생년월일",
        placeholder = "19900101",
        keyboardType = KeyboardType.NumberPassword,
        imeAction = ImeAction.Done,
        keyboardActions = keyboardActions,
        supportingText = "숫자 8자리로 넣어 주세요",
    )
}

/** The password rules with a mark for each one met. */
@Composable
fun PasswordRules(rules: List<AuthRules.PasswordRule>, visible: Boolean, modifier: Modifier = Modifier) {
    // Nothing is drawn when visible is false or the list is empty, and showing or hiding uses the
    // default enter and exit animation.
    AnimatedVisibility(visible = visible && rules.isNotEmpty(), modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            rules.forEach { rule ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The same check icon is drawn for a met and an unmet rule. Only its tint and
                    // its spoken description differ.
                    Icon(
                        FlexIcons.check,
                        contentDescription = if (rule.ok) "지켰어요" else "아직이에요",
                        tint = if (rule.ok) FlexColors.green500 else FlexColors.grey400,
                        modifier = Modifier.size(16.dp),
                    )
                    Text(
                        rule.label,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (rule.ok) FlexColors.grey700 else FlexColors.grey500,
                    )
                }
            }
        }
    }
}

/** Progress through the three signup steps; [current] counts from 1. */
@Composable
fun StepBars(current: Int, total: Int = 3, modifier: Modifier = Modifier) {
    // Every bar has weight 1f, so the bars share the width equally. Bar i is blue when i <
    // current. For example, with current 2 and total 3, bars 0 and 1 are blue and bar 2 is grey.
    // With current 0 every bar is grey.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(total) { i ->
            Box(
                Modifier
                    .weight(1f)
                    .height(4.dp)
                    .background(if (i < current) FlexColors.blue500 else FlexColors.grey200, CircleShape),
            )
        }
    }
}
